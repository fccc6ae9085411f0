package com.brirefen.bluetoothchat

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.os.Parcel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Grants what the app's permission gate asks for. */
fun grantAllPermissions(app: Application) = shadowOf(app).grantPermissions(
    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS
)

/** Both gates open: permissions granted and the adapter on. */
fun readyRadio(app: Application) {
    grantAllPermissions(app)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
}

/** A shadowed remote device; majorClass is a BluetoothClass.Device.Major value. */
fun bluetoothDevice(address: String, name: String?, majorClass: Int? = null): BluetoothDevice {
    val device = ShadowBluetoothDevice.newInstance(address)
    shadowOf(device).setName(name)
    if (majorClass != null) {
        val parcel = Parcel.obtain().apply { writeInt(majorClass); setDataPosition(0) }
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
    }
    return device
}

fun bondedDevices(vararg devices: BluetoothDevice) =
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices.toSet())
