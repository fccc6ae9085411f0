/*
 * Click callback that passes its stored activity-result launcher to requestEnableBluetooth each
 * time it is invoked.
 */
package com.brirefen.bluetoothchat

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

internal class EnableBluetoothClick(
    private val enableBluetoothLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() = requestEnableBluetooth(enableBluetoothLauncher)
}
