/*
 * Adapts the ViewModel's disconnect to the () -> Unit type that a button's onClick takes.
 */
package com.brirefen.bluetoothchat

internal class DisconnectClick(
    private val viewModel: BluetoothChatViewModel,
) : () -> Unit {
    /**
     * Closes the chat and any call; the servers listen again afterwards.
     */
    override fun invoke() = viewModel.disconnect()
}
