/*
 * Passes typed message text unchanged to the view model's sendMessage.
 */
package com.brirefen.bluetoothchat

internal class SendMessageHandler(
    private val viewModel: BluetoothChatViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.sendMessage(text)
}
