/*
 * Robolectric setup for the app's Bluetooth tests: granting permissions, switching the default
 * adapter on, building remote devices with a name and class, and setting the bonded list. AppRule
 * launches MainActivity after clearing static singletons and running androidx startup by hand,
 * then closes it after each test. If launch was never called, the rule's after step does nothing.
 * settle is for steps where a background thread must act before the UI is checked.
 */
package com.brirefen.bluetoothchat

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.os.Parcel
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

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
        // The class is read back from a parcel that holds only the major value; rewinding to
        // position 0 is needed, or the read would start past the int.
        val parcel = Parcel.obtain().apply { writeInt(majorClass); setDataPosition(0) }
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
    }
    return device
}

/**
 * Replaces the adapter's bonded set, and toSet collapses duplicate devices.
 */
fun bondedDevices(vararg devices: BluetoothDevice) =
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices.toSet())

/**
 * Starts the app as Android does: the manifest's InitializationProvider first, which Robolectric
 * does not create, then MainActivity. AppInitializer and AndroidViewModelFactory keep the first
 * Application they see in a static, which outlives each test's Application: both are dropped.
 * After the test the app is closed and ProcessLifecycleOwner's delayed pause and stop run, so that
 * the next test starts from a stopped process.
 */
class AppRule : ExternalResource() {
    lateinit var scenario: ActivityScenario<MainActivity>

    fun launch(): MainActivity {
        // This must happen before setupContentProvider, whose InitializationProvider calls
        // AppInitializer.getInstance and so would otherwise reuse an earlier test's instance.
        ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.brirefen.bluetoothchat.androidx-startup")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var activity: MainActivity
        // onActivity runs the block on the main thread before it returns, so activity is already
        // assigned when launch returns.
        scenario.onActivity { activity = it }
        return activity
    }

    override fun after() {
        // A test that never called launch has no scenario to close.
        if (!::scenario.isInitialized) return
        scenario.close()
        // Advancing the main looper by a second runs the delayed callbacks that closing the
        // scenario queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}

/** Gives the app's IO threads time to act on what a peer did, then lets the main thread catch up. */
fun ComposeTestRule.settle() {
    // The fixed 300 ms wait is needed because waitForIdle tracks only the main thread and Compose,
    // not the app's IO threads.
    Thread.sleep(300)
    waitForIdle()
}
