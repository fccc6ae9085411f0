/*
 * Adapts the ViewModel's accept action to the () -> Unit type that onClick takes.
 */
package com.brirefen.bluetoothchat

internal class AcceptCallClick(
    private val viewModel: BluetoothChatViewModel,
) : () -> Unit {
    /**
     * Accepts the incoming call; the caller then opens the audio link.
     */
    override fun invoke() = viewModel.acceptCall()
}
