/*
 * Immutable device entry: address, optional name, and a bonded flag.
 */
package com.brirefen.bluetoothchat

data class DeviceItem(
    val address: String,
    val name: String?,
    val bonded: Boolean,
)
