/*
 * Wraps the ViewModel call that clears the failed-connection prompt as a () -> Unit click handler.
 */
package com.brirefen.bluetoothchat

internal class DismissLegacyPingClick(
    private val viewModel: BluetoothChatViewModel,
) : () -> Unit {
    /**
     * Closes the prompt shown after a failed connection.
     */
    override fun invoke() = viewModel.dismissLegacyPingPrompt()
}
