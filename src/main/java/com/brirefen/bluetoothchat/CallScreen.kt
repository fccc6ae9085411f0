/*
 * Renders one snapshot of the call state as a full-screen surface. Every button only forwards to
 * the ViewModel, and the next state the ViewModel publishes redraws the screen.
 */
package com.brirefen.bluetoothchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Covers the chat while a call is not Idle: the peer, the state in words or, in a call, its time as
 * m:ss; accept and reject for an incoming call, else end, and in a call the speaker switch.
 */
@Composable
internal fun CallScreen(call: CallUiState, viewModel: BluetoothChatViewModel) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
        ) {
            // Falls back from the name to the address and then to an empty string, so a missing
            // peer gives a blank title rather than null.
            Text(call.remoteName ?: call.remoteAddress ?: "", style = MaterialTheme.typography.headlineSmall)
            // Every state not named in the when, InCall among them, shows the timer. For example,
            // 125 seconds splits into 2 and 5 and prints as 2:05, and 0 prints as 0:00.
            Text(
                when (call.state) {
                    CallState.OutgoingRinging -> "Исходящий звонок"
                    CallState.IncomingRinging -> "Входящий звонок"
                    CallState.Connecting -> "Соединение…"
                    else -> "%d:%02d".format(call.durationSec / 60, call.durationSec % 60)
                }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // An incoming ring offers only accept and reject. Outgoing ringing and Connecting
                // fall to the else branch and show just the end button.
                if (call.state == CallState.IncomingRinging) {
                    Button(onClick = AcceptCallClick(viewModel)) { Text("Принять") }
                    Button(onClick = RejectCallClick(viewModel)) { Text("Отклонить") }
                } else {
                    if (call.state == CallState.InCall) {
                        OutlinedButton(onClick = ToggleSpeakerClick(viewModel)) {
                            // The label follows speakerOn from the state, not the audio system, so
                            // it flips only once the ViewModel publishes the change.
                            Text(if (call.speakerOn) "Динамик: вкл" else "Динамик: выкл")
                        }
                    }
                    Button(onClick = EndCallClick(viewModel)) { Text("Завершить") }
                }
            }
        }
    }
}
