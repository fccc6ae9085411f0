/*
 * One chat message; messageId and deliveryStatus are null unless given.
 */
package com.brirefen.bluetoothchat

data class ChatMessage(
    val id: Long,
    val text: String,
    val fromMe: Boolean,
    val timestampMs: Long,
    val messageId: String? = null,
    val deliveryStatus: DeliveryStatus? = null,
)
