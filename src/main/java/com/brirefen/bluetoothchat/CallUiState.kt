/*
 * Immutable call snapshot: phase, peer name and address, elapsed seconds, speaker flag.
 */
package com.brirefen.bluetoothchat

data class CallUiState(
    val state: CallState = CallState.Idle,
    val remoteName: String? = null,
    val remoteAddress: String? = null,
    val durationSec: Int = 0,
    val speakerOn: Boolean = false
)
