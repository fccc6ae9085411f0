/*
 * Adapts the ViewModel's endCall to a () -> Unit onClick handler.
 */
package com.brirefen.bluetoothchat

internal class EndCallClick(
    private val viewModel: BluetoothChatViewModel,
) : () -> Unit {
    /**
     * Ends the call on both sides.
     */
    override fun invoke() = viewModel.endCall()
}
