package com.brirefen.bluetoothchat

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

/**
 * Asks the system to turn the adapter on; the launcher's result callback refreshes the state.
 */
internal fun requestEnableBluetooth(launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) =
    launcher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
