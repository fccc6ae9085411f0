/*
 * Renders the chat screen when the target flag is true, otherwise the device list, each with a
 * handler that calls the view model.
 */
package com.brirefen.bluetoothchat

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ChatOrDeviceListContent(
    private val chatUi: State<ChatUiState>,
    private val viewModel: BluetoothChatViewModel,
    private val devices: State<List<DeviceItem>>,
) : @Composable (AnimatedContentScope, Boolean) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, targetIsChat: Boolean) {
        // Reading each State's value inside this composable makes it recompose when that state
        // changes.
        if (targetIsChat) ChatScreen(chatUi.value, SendMessageHandler(viewModel))
        else DeviceListScreen(devices.value, ConnectDeviceHandler(viewModel))
    }
}
