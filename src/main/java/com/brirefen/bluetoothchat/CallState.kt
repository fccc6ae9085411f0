/*
 * Phases of a call: idle, ringing either way, connecting, in call.
 */
package com.brirefen.bluetoothchat

enum class CallState {
    Idle,
    OutgoingRinging,
    IncomingRinging,
    Connecting,
    InCall
}
