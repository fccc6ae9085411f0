/*
 * Adapts the ViewModel's toggleSpeaker to a () -> Unit onClick handler for the call screen.
 */
package com.brirefen.bluetoothchat

internal class ToggleSpeakerClick(
    private val viewModel: BluetoothChatViewModel,
) : () -> Unit {
    /**
     * Switches the call between the earpiece and the speakerphone.
     */
    override fun invoke() = viewModel.toggleSpeaker()
}
