package com.brirefen.bluetoothchat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * The discovery button's content: names what a click does, stop the running discovery or start a
 * new one. A function giving the lambda rather than a class implementing the type, since the
 * Compose compiler gives such a class a wrong bridge method and a call through the type then fails.
 */
internal fun DiscoveryLabel(discoveryRunning: State<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (discoveryRunning.value) "Остановить" else "Поиск")
}
