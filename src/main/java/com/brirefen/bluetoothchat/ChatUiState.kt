/*
 * Immutable snapshot whose defaults are Listening, no remote name or address, and no messages.
 */
package com.brirefen.bluetoothchat

data class ChatUiState(
    val connectionState: ConnectionState = ConnectionState.Listening,
    val remoteName: String? = null,
    val remoteAddress: String? = null,
    val messages: List<ChatMessage> = emptyList(),
)
