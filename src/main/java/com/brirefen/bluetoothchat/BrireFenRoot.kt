/*
 * Hosts the whole screen. It reads the ViewModel's flows as Compose state, gates the content first
 * on runtime permissions and then on the adapter being on, and switches between the device list
 * and the chat. The permission and adapter flags live in remembered state, and only the two
 * activity-result callbacks refresh them. Both paths end in onPermissionsReady, called either from
 * the LaunchedEffect or from the enable callback. The call screen and the failed-connection dialog
 * are drawn over the rest whenever their ViewModel state asks for them.
 */
package com.brirefen.bluetoothchat

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The permissions the ViewModel and the call service check: nearby devices from Android 12, fine
 * location for discovery up to Android 11, notifications from Android 13.
 */
private val requiredPermissions get() = buildList {
    // The list is built afresh on each read, so it follows Build.VERSION.SDK_INT at that moment.
    // On API 33 the order is CONNECT, SCAN, RECORD_AUDIO, POST_NOTIFICATIONS; on API 30 it is
    // ACCESS_FINE_LOCATION, RECORD_AUDIO.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        add(Manifest.permission.BLUETOOTH_CONNECT)
        add(Manifest.permission.BLUETOOTH_SCAN)
    }
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.RECORD_AUDIO)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}.toTypedArray()

/**
 * True only when every entry is granted, so a single denial keeps the gate on the request button.
 */
private fun Context.hasAll(permissions: Array<String>) =
    permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

/**
 * A device with no adapter gives null here and so counts as off.
 */
private fun bluetoothOn() = BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

/**
 * The top bar with its discovery button, then the permission gate, the Bluetooth gate, and the
 * device list or the chat with its call and disconnect controls; the call screen covers them while
 * a call is on, and a failed connection shows its prompt.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrireFenRoot() {
    // viewModel() takes the instance from the current ViewModelStoreOwner, which is why
    // ViewModelProvider(activity) in the tests hands back this same object.
    val viewModel: BluetoothChatViewModel = viewModel()
    val context = LocalContext.current
    val devices = viewModel.devices.collectAsState()
    val chatUi = viewModel.chatUi.collectAsState()
    val discoveryRunning = viewModel.discoveryRunning.collectAsState()
    val legacyPingTarget by viewModel.legacyPingTarget.collectAsState()
    val callUi by viewModel.callUi.collectAsState()
    // This compares enum ordinals: Connecting and every state declared after it open the chat, and
    // earlier states keep the device list.
    val chatShown = chatUi.value.connectionState >= ConnectionState.Connecting
    // Checked once on first composition; after that, only the permission callback updates it.
    var permissionsGranted by remember { mutableStateOf(context.hasAll(requiredPermissions)) }
    var bluetoothEnabled by remember { mutableStateOf(bluetoothOn()) }
    val permissionsLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The result map is ignored and the grants are checked again, so a partial grant still
            // leaves the gate shut.
            permissionsGranted = context.hasAll(requiredPermissions)
        }
    val enableBluetoothLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Called whatever the user chose in the system dialog. The adapter is read again
            // rather than trusting the result code, and onPermissionsReady is then repeated so it
            // also runs once the adapter is on.
            bluetoothEnabled = bluetoothOn()
            viewModel.refreshBluetoothEnabled()
            viewModel.onPermissionsReady()
        }
    // Keyed on the flag, so it runs at first composition and after each change, and calls the
    // ViewModel only when the flag is true.
    LaunchedEffect(permissionsGranted) {
        if (permissionsGranted) viewModel.onPermissionsReady()
    }
    Scaffold(
        topBar = {
            // TopBarActions and ChatOrDeviceListContent are called directly: the Compose compiler
            // gives a class implementing a composable function type a wrong bridge method, so
            // passing one as the value fails.
            TopAppBar(title = { Text("BrireFen") }, actions = { TopBarActions(viewModel, discoveryRunning)(this) })
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            when {
                // The branch order is the gate order: permissions first, then the adapter, then
                // the content.
                !permissionsGranted -> Button(onClick = RequestPermissionsClick(permissionsLauncher, requiredPermissions)) {
                    Text("Дать разрешения")
                }
                !bluetoothEnabled -> Button(onClick = EnableBluetoothClick(enableBluetoothLauncher)) {
                    Text("Включить Bluetooth")
                }
                else -> Column {
                    // The call and disconnect row shows during Connecting as well as Connected,
                    // because chatShown covers both.
                    if (chatShown) {
                        Row {
                            TextButton(onClick = StartCallClick(viewModel)) { Text("Позвонить") }
                            TextButton(onClick = DisconnectClick(viewModel)) { Text("Отключиться") }
                        }
                    }
                    // Animates only when chatShown flips between list and chat; the content
                    // receives the State holders, not their values.
                    AnimatedContent(
                        targetState = chatShown,
                        label = "chatOrDevices",
                    ) { ChatOrDeviceListContent(chatUi, viewModel, devices)(this, it) }
                }
            }
            // Placed after the when inside the same Box, so it is drawn over the gate or the
            // content.
            if (callUi.state != CallState.Idle) CallScreen(callUi, viewModel)
        }
    }
    // Sits outside the Scaffold. The dialog shows for as long as legacyPingTarget is non-null, so
    // the dismiss click has to clear it in the ViewModel.
    legacyPingTarget?.let { LegacyPingPrompt(it, DismissLegacyPingClick(viewModel)) }
}
