/*
 * Turns one discovery button into a toggle by reading the State at click time, so the choice
 * always follows the latest value.
 */
package com.brirefen.bluetoothchat

import androidx.compose.runtime.State

internal class DiscoveryClick(
    private val viewModel: BluetoothChatViewModel,
    private val discoveryRunning: State<Boolean>,
) : () -> Unit {
    /**
     * Stops a running discovery, else starts one.
     */
    override fun invoke() =
        if (discoveryRunning.value) viewModel.stopDiscovery() else viewModel.startDiscovery()
}
