/*
 * Adapts the ViewModel's startCall to a () -> Unit onClick handler.
 */
package com.brirefen.bluetoothchat

internal class StartCallClick(
    private val viewModel: BluetoothChatViewModel,
) : () -> Unit {
    /**
     * Invites the peer to a voice call.
     */
    override fun invoke() = viewModel.startCall()
}
