/*
 * Turns a tap on a device into a connection request on the view model.
 */
package com.brirefen.bluetoothchat

internal class ConnectDeviceHandler(
    private val viewModel: BluetoothChatViewModel,
) : (DeviceItem) -> Unit {
    override fun invoke(device: DeviceItem) = viewModel.connectTo(device)
}
