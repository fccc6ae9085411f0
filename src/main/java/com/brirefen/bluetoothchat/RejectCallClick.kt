/*
 * Adapts the ViewModel's rejectCall to a () -> Unit onClick handler.
 */
package com.brirefen.bluetoothchat

internal class RejectCallClick(
    private val viewModel: BluetoothChatViewModel,
) : () -> Unit {
    /**
     * Declines the incoming call.
     */
    override fun invoke() = viewModel.rejectCall()
}
