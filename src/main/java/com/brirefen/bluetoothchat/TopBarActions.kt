/*
 * Fills the top bar's action slot with one rounded button. Both its click handler and its label
 * are built from the view model and the shared discovery-running state.
 */
package com.brirefen.bluetoothchat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

internal class TopBarActions(
    private val viewModel: BluetoothChatViewModel,
    private val discoveryRunning: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Both helpers receive the State object itself rather than a snapshot of its current
        // value.
        Button(
            onClick = DiscoveryClick(viewModel, discoveryRunning),
            shape = RoundedCornerShape(14.dp),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp),
            content = DiscoveryLabel(discoveryRunning),
        )
    }
}
