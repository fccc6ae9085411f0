/*
 * Builds the failed-connection dialog. It stays on screen for as long as the caller composes it,
 * so onDismiss must clear that condition.
 */
package com.brirefen.bluetoothchat

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Shown when a connection to the device failed: the device may not run the app yet.
 */
@Composable
internal fun LegacyPingPrompt(device: DeviceItem, onDismiss: () -> Unit) {
    // A tap outside, the back action and the close button all end in the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Не удалось подключиться") },
        text = { Text("${device.name ?: device.address} не отвечает. Откройте приложение на этом устройстве.") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } }
    )
}
