/*
 * Covers the device side of the root screen under Robolectric: the permission and Bluetooth gates,
 * the bonded list, discovery, and the Android 11 permission set. There is no shared setup, so each
 * test prepares the adapter and the grants itself and calls readyRadio wherever a ready radio is
 * needed. One test swaps Build.VERSION.SDK_INT by reflection and restores it in finally.
 */
package com.brirefen.bluetoothchat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Build
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceScreenTest {
    @get:Rule(order = 0)
    val appRule = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun startShowsTopBarAndDiscoveryButton() {
        appRule.launch()
        compose.onNodeWithText("BrireFen").assertExists()
        compose.onNodeWithText("Поиск").assertExists()
    }

    @Test
    fun gateAsksForPermissionsThenBluetoothThenShowsDevices() {
        // The adapter starts off and no permission is granted, so both gates show in turn.
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(false)
        val activity = appRule.launch()
        compose.onNodeWithText("Дать разрешения").performClick()
        val request = shadowOf(activity).lastRequestedPermission
        val asked = listOf(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS
        )
        // This is the exact list and order requiredPermissions gives on this API level, which is
        // 33 or higher since POST_NOTIFICATIONS is present.
        assertEquals(asked, request.requestedPermissions.toList())
        grantAllPermissions(app)
        // The grant array is all zeros, which is PERMISSION_GRANTED, but the root ignores it and
        // checks again, so grantAllPermissions is what opens the gate.
        activity.onRequestPermissionsResult(request.requestCode, asked.toTypedArray(), IntArray(4))

        compose.onNodeWithText("Включить Bluetooth").performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.action)
        // The adapter is switched on and a bonded device is added before the result is delivered,
        // because the callback reads both afresh.
        adapter.setEnabled(true)
        bondedDevices(bluetoothDevice("00:11:22:33:44:01", "Телефон"))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        compose.onNodeWithText("Телефон").assertExists()
    }

    @Test
    fun knownDevicesAreSortedAndAudioVideoHidden() {
        readyRadio(app)
        // Major class 0x0400 is BluetoothClass.Device.Major.AUDIO_VIDEO, and such devices are
        // expected to be left out of the list.
        bondedDevices(
            bluetoothDevice("00:11:22:33:44:03", "Яблоко"),
            bluetoothDevice("00:11:22:33:44:02", null),
            bluetoothDevice("00:11:22:33:44:09", "Гарнитура", majorClass = 0x0400),
        )
        appRule.launch()
        // Two rows carry the paired suffix: the nameless device and Яблоко.
        compose.onAllNodesWithText("сопряжено", substring = true).assertCountEquals(2)
        compose.onNodeWithText("Гарнитура").assertDoesNotExist()
        val top = compose.onNodeWithText("00:11:22:33:44:02").fetchSemanticsNode().boundsInRoot.top
        val next = compose.onNodeWithText("Яблоко").fetchSemanticsNode().boundsInRoot.top
        // Only the order is fixed here: the nameless :02 row sits above Яблоко.
        assertTrue(top < next)
    }

    @Test
    fun discoveryAddsFoundDevicesOnceAndResetsTheButton() {
        readyRadio(app)
        // An address saved as once connected keeps the found Бывший out of the list.
        app.getSharedPreferences("chat_history", 0).edit()
            .putStringSet("connected_addresses", setOf("00:11:22:33:44:06")).commit()
        val activity = appRule.launch()
        compose.onNodeWithText("Поиск").performClick()
        compose.onNodeWithText("Остановить").assertExists()
        val found = bluetoothDevice("00:11:22:33:44:05", "Найденный")
        val known = bluetoothDevice("00:11:22:33:44:06", "Бывший")
        // The same device found twice must still give a single row.
        for (device in listOf(found, found, known)) {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }
        compose.onAllNodesWithText("Найденный").assertCountEquals(1)
        compose.onNodeWithText("Бывший").assertDoesNotExist()
        // The finished broadcast resets the button label without any click.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        compose.onNodeWithText("Поиск").assertExists()

        compose.onNodeWithText("Поиск").performClick()
        // This starts a second discovery while one is running; the following stop must still end
        // discovery, so a later find is not listed.
        ViewModelProvider(activity)[BluetoothChatViewModel::class.java].startDiscovery()
        compose.onNodeWithText("Остановить").performClick()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        compose.onNodeWithText("Найденный").assertDoesNotExist()
    }

    @Test
    fun androidElevenNeedsNoNearbyDevicesPermissions() {
        val sdk = Build.VERSION.SDK_INT
        // Pretends to be API 30, where requiredPermissions asks only for fine location and audio.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            bondedDevices(bluetoothDevice("00:11:22:33:44:07", "Старый телефон"))
            appRule.launch()
            compose.onNodeWithText("Старый телефон").assertExists()
            compose.onNodeWithText("Поиск").performClick()
            compose.onNodeWithText("Остановить").assertExists()
        } finally {
            // Restored even when the test fails, so later tests in the same process see the real
            // level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
