/*
 * Four connection states; ChatUiState starts in Listening by default.
 */
package com.brirefen.bluetoothchat

enum class ConnectionState {
    Listening,
    Disconnected,
    Connecting,
    Connected,
}
