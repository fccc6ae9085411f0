/*
 * Shows the given devices as a tappable list in the order it receives them. It does no sorting or
 * filtering, and every tap is passed up to onConnect.
 */
package com.brirefen.bluetoothchat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One row a device: its name (the address when nameless), the address and whether it is paired.
 * A tap hands the device to onConnect.
 */
@Composable
internal fun DeviceListScreen(devices: List<DeviceItem>, onConnect: (DeviceItem) -> Unit) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Addresses serve as keys, so the list must hold each address only once or Compose throws.
        items(devices, key = { it.address }) { device ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onConnect(device) }
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // A nameless device shows its address both as the title and on the second line.
                Text(device.name ?: device.address, style = MaterialTheme.typography.titleMedium)
                Text(
                    if (device.bonded) "${device.address} · сопряжено" else device.address,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            HorizontalDivider()
        }
    }
}
