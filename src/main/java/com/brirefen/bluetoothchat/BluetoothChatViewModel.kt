/*
 * Runs a peer-to-peer Bluetooth chat with voice calls, using two services: a text chat link and a
 * separate audio-call link. Once permissions are granted and the adapter is on, both services
 * listen for incoming connections. The UI observes the public state flows. Every payload from the
 * chat link goes through onMessage and is routed by exact value or prefix. Call-control tokens
 * drive callUi, acknowledgement lines raise the delivery status of sent messages, and message
 * lines are decoded, stored and acknowledged. A call is negotiated over the chat link, and only
 * the caller opens the audio socket, after CALL_ACCEPT arrives. Chat history and the set of
 * addresses that have ever connected share one SharedPreferences file.
 */
package com.brirefen.bluetoothchat

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class BluetoothChatViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The chat and call services get different UUIDs and service names, so both can listen at the
     * same time and a call opens a second connection beside the chat one.
     */
    private val SERVICE_UUID = UUID.fromString("d3b3b2de-5a77-4f0b-9d4c-5a2d2c5f6a1a")
    private val SERVICE_NAME = "BrireFenChat"
    private val CALL_UUID = UUID.fromString("9ea1c4da-3aa1-43f8-a2f9-4d7495eb4f7c")
    private val CALL_SERVICE_NAME = "BrireFenAudioCall"

    /**
     * These four tokens are compared against the whole payload in onMessage, not as a prefix, so
     * they must be sent alone.
     */
    private val CALL_INVITE = "__CALL_INVITE__"
    private val CALL_ACCEPT = "__CALL_ACCEPT__"
    private val CALL_REJECT = "__CALL_REJECT__"
    private val CALL_END = "__CALL_END__"
    /**
     * Wire formats built from these prefixes are MSG|messageId|base64 body, ACK_D|messageId and
     * ACK_R|messageId, where messageId is the id generated by the sender.
     */
    private val MSG = "__MSG__"
    private val ACK_DELIVERED = "__ACK_D__"
    private val ACK_READ = "__ACK_R__"
    private val NOTIF_CHANNEL_ID = "brirefen_messages"
    /**
     * A single preferences file holds both the per-address history strings (history_<address>) and
     * the PREF_CONNECTED string set.
     */
    private val PREF_CHAT_HISTORY = "chat_history"
    private val PREF_CONNECTED = "connected_addresses"

    /**
     * This is null when the device has no Bluetooth adapter. Methods that need it then return
     * early or treat Bluetooth as off.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val appContext = app.applicationContext
    private val historyPrefs = app.getSharedPreferences(PREF_CHAT_HISTORY, Context.MODE_PRIVATE)

    /**
     * The channel must exist before showIncomingNotificationIfNeeded posts to NOTIF_CHANNEL_ID, so
     * it is created as soon as the view model is built.
     */
    init {
        ensureNotificationChannel()
    }

    // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist from Android 12 on; older versions need neither.
    private fun hasConnectPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    private fun hasScanPermission(): Boolean {
        val scanGranted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        // On Android 11 and below, discovery needs fine location instead; newer versions rely on
        // BLUETOOTH_SCAN alone.
        val locationGranted = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
        // Discovery is allowed only if both checks pass. For example, on Android 11 BLUETOOTH_SCAN
        // counts as granted by version, so the result depends on the fine-location grant alone.
        return scanGranted && locationGranted
    }

    /**
     * onConnected records the peer in the connected set, clears any pending ping prompt, and
     * replaces the message list with the history stored for that address.
     */
    private val chatService = BluetoothChatService(
        uuid = SERVICE_UUID,
        scope = viewModelScope,
        onConnected = { deviceName, address ->
            rememberConnectedAddress(address)
            legacyPingTarget.value = null
            chatUi.update {
                it.copy(
                    connectionState = ConnectionState.Connected,
                    remoteName = deviceName,
                    remoteAddress = address,
                    messages = loadHistory(address)
                )
            }
        },
        onDisconnected = {
            chatUi.update {
                // The message list is kept on disconnect, but remoteAddress is cleared. Until the
                // next peer connects, appendAndPersistMessage only updates the UI and saves
                // nothing.
                it.copy(
                    connectionState = ConnectionState.Listening,
                    remoteName = null,
                    remoteAddress = null
                )
            }
        },
        onMessage = { raw ->
            when {
                // The invite arrives over the current chat link, so the caller's identity is
                // copied from chatUi.
                raw == CALL_INVITE -> {
                    callUi.value = callUi.value.copy(
                        state = CallState.IncomingRinging,
                        remoteName = chatUi.value.remoteName,
                        remoteAddress = chatUi.value.remoteAddress
                    )
                }

                // The peer accepted our invite, so this side, as the caller, opens the audio
                // connection. The callee only waits on the audio server started in
                // onPermissionsReady.
                raw == CALL_ACCEPT -> {
                    startAudioConnectionAsCaller()
                }

                // Reject and end tear down only locally and send nothing back. If they replied,
                // both peers would keep sending CALL_END to each other.
                raw == CALL_REJECT -> {
                    endLocalCall()
                }

                raw == CALL_END -> {
                    endLocalCall()
                }

                // With limit 2, a payload such as __ACK_D__|42_1234 splits into the prefix and the
                // id 42_1234.
                raw.startsWith("$ACK_DELIVERED|") -> {
                    val parts = raw.split("|", limit = 2)
                    if (parts.size == 2) updateOutgoingStatus(parts[1], DeliveryStatus.Delivered)
                }

                raw.startsWith("$ACK_READ|") -> {
                    val parts = raw.split("|", limit = 2)
                    if (parts.size == 2) updateOutgoingStatus(parts[1], DeliveryStatus.Read)
                }

                raw.startsWith("$MSG|") -> {
                    // Limit 3 keeps everything after the second pipe as the body. The Base64
                    // alphabet has no pipe, so text containing pipes still arrives whole.
                    val parts = raw.split("|", limit = 3)
                    if (parts.size >= 3) {
                        val messageId = parts[1]
                        // A body that cannot be decoded becomes an empty string. The message is
                        // still stored and acknowledged.
                        val body = runCatching { String(Base64.decode(parts[2], Base64.NO_WRAP), Charsets.UTF_8) }.getOrDefault("")
                        // The local id and timestamp come from this device's clock. messageId
                        // keeps the sender's id so the acknowledgements below can refer to it.
                        val msg = ChatMessage(
                            id = System.currentTimeMillis(),
                            text = body,
                            fromMe = false,
                            timestampMs = System.currentTimeMillis(),
                            messageId = messageId
                        )
                        appendAndPersistMessage(msg)
                        // A Delivered ack is sent for every decoded message. A Read ack is sent
                        // only when the app is in the foreground at the moment of receipt.
                        sendRawChat("$ACK_DELIVERED|$messageId")
                        if (isAppInForeground()) {
                            sendRawChat("$ACK_READ|$messageId")
                        }
                        showIncomingNotificationIfNeeded(body)
                    }
                }

                else -> {
                    // Any payload without a known prefix is shown as plain text. It has no
                    // messageId and is not acknowledged.
                    val msg = ChatMessage(System.currentTimeMillis(), raw, fromMe = false, System.currentTimeMillis())
                    appendAndPersistMessage(msg)
                    showIncomingNotificationIfNeeded(raw)
                }
            }
        }
    )

    /**
     * onMessage uses this to send acknowledgement lines back over the same chat link.
     */
    private val sendRawChat: (String) -> Unit = { payload ->
        chatService.send(payload)
    }

    /**
     * Holds bonded devices after reloadBondedDevices, or discovery results after startDiscovery,
     * sorted by name with the address as fallback.
     */
    val devices = MutableStateFlow<List<DeviceItem>>(emptyList())
    val chatUi = MutableStateFlow(ChatUiState())
    /**
     * This is true from startDiscovery until ACTION_DISCOVERY_FINISHED arrives or stopDiscovery
     * runs.
     */
    val discoveryRunning = MutableStateFlow(false)
    val callUi = MutableStateFlow(CallUiState())
    /**
     * Set when an outgoing chat connection fails. It is cleared by a successful connection or by
     * dismissLegacyPingPrompt.
     */
    val legacyPingTarget = MutableStateFlow<DeviceItem?>(null)

    private var discoveryReceiver: BroadcastReceiver? = null
    /**
     * Tracks whether discoveryReceiver is currently registered, so stopDiscoveryReceiver
     * unregisters it at most once.
     */
    private var receiverRegistered = false

    /**
     * The running duration ticker, if any. It is cancelled before a new one starts and when a call
     * ends.
     */
    private var callDurationJob: Job? = null

    /**
     * onDisconnected does nothing while endLocalCall is tearing the call down, because that path
     * already cancels the ticker and resets callUi.
     */
    private val audioCallService = BluetoothAudioCallService(
        context = appContext,
        uuid = CALL_UUID,
        scope = viewModelScope,
        onConnected = { name, address ->
            callUi.value = callUi.value.copy(
                state = CallState.InCall,
                remoteName = name ?: callUi.value.remoteName,
                remoteAddress = address
            )
            startCallDurationTicker()
        },
        onDisconnected = {
            if (callTerminating) return@BluetoothAudioCallService
            callDurationJob?.cancel()
            callDurationJob = null
            callUi.value = CallUiState()
        }
    )

    /**
     * Requires the connect permission. disconnect also calls this to go back to Listening and
     * restart both servers.
     */
    fun onPermissionsReady() {
        if (!hasConnectPermission()) return
        reloadBondedDevices()
        if (adapter?.isEnabled == true) {
            // Сразу переводим в LISTENING и запускаем серверы для входящих подключений.
            chatUi.value = chatUi.value.copy(connectionState = ConnectionState.Listening)
            // Both servers start together, because an incoming call depends on the audio server
            // already listening when the caller connects after CALL_ACCEPT.
            chatService.startServer(SERVICE_NAME)
            audioCallService.startServer(CALL_SERVICE_NAME)
        }
    }

    /**
     * This only promotes Disconnected to Listening. Any other state, a disabled adapter or a
     * missing permission leaves chatUi unchanged.
     */
    fun refreshBluetoothEnabled() {
        val enabled = adapter?.isEnabled == true
        if (enabled && hasConnectPermission() && chatUi.value.connectionState == ConnectionState.Disconnected) {
            chatUi.update { it.copy(connectionState = ConnectionState.Listening) }
        }
    }

    /**
     * Replaces the whole device list with filtered bonded devices. Sorting uses the address when
     * the name is null, so an unnamed 00:11:22:33:44:55 sorts before a device named Phone because
     * digits come before letters.
     */
    fun reloadBondedDevices() {
        val btAdapter = adapter ?: return
        if (!hasConnectPermission()) return
        val known = mutableListOf<DeviceItem>()
        // A null bondedDevices set is treated as empty.
        val bonded = btAdapter.bondedDevices ?: emptySet()
        bonded
            .asSequence()
            .filter { shouldShowDevice(it) }
            .forEach { device ->
            known.add(DeviceItem(device.address, device.name, bonded = true))
            }
        devices.value = known.sortedBy { it.name ?: it.address }
    }

    /**
     * Needs both the scan and connect permissions. Clearing the list means bonded devices vanish
     * from it during discovery unless discovery finds them again.
     */
    fun startDiscovery() {
        val btAdapter = adapter ?: return
        if (!hasScanPermission()) return
        if (!hasConnectPermission()) return

        // Any discovery already running is cancelled before a new one starts.
        if (btAdapter.isDiscovering) btAdapter.cancelDiscovery()

        // чистим список, чтобы обновление было новым
        devices.value = emptyList()

        // A receiver left registered by an earlier start is unregistered before it is replaced.
        stopDiscoveryReceiver(appContext)
        discoveryReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    // When discovery ends, the flag is cleared and the receiver unregisters
                    // itself, so a later startDiscovery begins with nothing registered.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        discoveryRunning.value = false
                        stopDiscoveryReceiver(ctx)
                    }
                    BluetoothDevice.ACTION_FOUND -> {
                        val device: BluetoothDevice? =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        device?.let {
                            // Because let is inline, this return leaves onReceive itself, so the
                            // device is dropped.
                            if (!shouldShowDevice(it)) return
                            // Addresses that have connected before are left out of discovery
                            // results.
                            if (isPreviouslyConnected(it.address)) return
                            val found = DeviceItem(
                                address = it.address,
                                name = it.name,
                                bonded = it.bondState == BluetoothDevice.BOND_BONDED
                            )
                            val list = devices.value
                            // Devices are deduplicated by address, since the same device can be
                            // reported more than once during one discovery.
                            if (list.none { d -> d.address == found.address }) {
                                devices.value = (list + found).sortedBy { d -> d.name ?: d.address }
                            }
                        }
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothDevice.ACTION_FOUND)
        }
        // The receiver is registered on the application context, the same context stopDiscovery
        // and onCleared pass when unregistering.
        getApplication<Application>().registerReceiver(discoveryReceiver, filter)
        receiverRegistered = true
        discoveryRunning.value = true
        // The receiver is registered and the flag set before discovery starts, so no found or
        // finished broadcast arrives with nothing listening.
        btAdapter.startDiscovery()
    }

    fun stopDiscovery() {
        val btAdapter = adapter ?: return
        // Any throwable from cancelling is ignored, so the receiver is still unregistered and the
        // flag still cleared.
        try {
            if (btAdapter.isDiscovering) btAdapter.cancelDiscovery()
        } catch (_: Throwable) {
        }
        stopDiscoveryReceiver(appContext)
        discoveryRunning.value = false
    }

    /**
     * This can safely be called more than once. The finally block clears the registration state
     * even if unregistering throws.
     */
    fun stopDiscoveryReceiver(ctx: Context) {
        if (!receiverRegistered) return
        try {
            discoveryReceiver?.let { ctx.unregisterReceiver(it) }
        } catch (_: Exception) {
        } finally {
            receiverRegistered = false
            discoveryReceiver = null
        }
    }

    /**
     * chatUi switches to Connecting with the target's name and address right away. Nothing sets
     * Connected here; only the onConnected callback does.
     */
    fun connectTo(device: DeviceItem) {
        val btAdapter = adapter ?: return
        if (!hasConnectPermission()) return

        val btDevice = btAdapter.getRemoteDevice(device.address)
        chatUi.update {
            it.copy(
                connectionState = ConnectionState.Connecting,
                remoteName = device.name,
                remoteAddress = device.address
            )
        }
        viewModelScope.launch {
            runCatching { chatService.connectTo(btDevice) }
                .onFailure {
                    // On failure the state falls back to Listening, shown messages are cleared,
                    // and the device is offered as the ping target.
                    chatUi.update { state ->
                        state.copy(connectionState = ConnectionState.Listening, messages = emptyList())
                    }
                    // Предлагаем пользователю "пинг".
                    legacyPingTarget.value = device
                }
        }
    }

    fun dismissLegacyPingPrompt() {
        legacyPingTarget.value = null
    }

    /**
     * Only sends while Connected and when trimmed text is not empty. For example, "  hi " is sent
     * as "hi".
     */
    fun sendMessage(text: String) {
        if (chatUi.value.connectionState != ConnectionState.Connected) return
        val msgText = text.trim()
        if (msgText.isEmpty()) return
        // messageId is milliseconds, an underscore and a random 1000–9999 value, for example
        // 123_4821. Acks echo this id back.
        val messageId = "${System.currentTimeMillis()}_${(1000..9999).random()}"
        val outgoing = ChatMessage(
            id = System.currentTimeMillis(),
            text = msgText,
            fromMe = true,
            timestampMs = System.currentTimeMillis(),
            messageId = messageId,
            deliveryStatus = DeliveryStatus.Sent
        )
        // The message is shown and saved with status Sent before the send call. Acknowledgements
        // later raise that status.
        appendAndPersistMessage(outgoing)
        val payloadBody = Base64.encodeToString(msgText.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        chatService.send("$MSG|$messageId|$payloadBody")
    }

    /**
     * Order matters: after the chat link closes and any call ends, onPermissionsReady sets
     * Listening and restarts both servers if the adapter is on.
     */
    fun disconnect() {
        chatService.close()
        endCall()
        onPermissionsReady()
    }

    /**
     * Requires a connected peer with a known address. The audio link is not opened here but only
     * after CALL_ACCEPT arrives in onMessage.
     */
    fun startCall() {
        val remoteAddress = chatUi.value.remoteAddress
        val remoteName = chatUi.value.remoteName
        if (chatUi.value.connectionState != ConnectionState.Connected) return
        if (remoteAddress.isNullOrBlank()) return

        callUi.value = callUi.value.copy(
            state = CallState.OutgoingRinging,
            remoteName = remoteName,
            remoteAddress = remoteAddress,
            durationSec = 0
        )
        chatService.send(CALL_INVITE)
    }

    /**
     * The callee only signals acceptance and waits in Connecting. The caller then connects to this
     * side's audio server, and audioCallService.onConnected moves the call to InCall.
     */
    fun acceptCall() {
        val address = chatUi.value.remoteAddress ?: return
        callUi.value = callUi.value.copy(
            state = CallState.Connecting,
            remoteAddress = address,
            durationSec = 0
        )
        chatService.send(CALL_ACCEPT)
    }

    /**
     * Each side's own hang-up sends its token first and then tears down locally. The peer handles
     * the token with its own endLocalCall.
     */
    fun rejectCall() {
        chatService.send(CALL_REJECT)
        endLocalCall()
    }

    fun endCall() {
        chatService.send(CALL_END)
        endLocalCall()
    }

    fun toggleSpeaker() {
        val next = !callUi.value.speakerOn
        // The service is switched first, and the UI flag then mirrors the value that was applied.
        audioCallService.setSpeaker(next)
        callUi.value = callUi.value.copy(speakerOn = next)
    }

    /**
     * Runs on the caller after CALL_ACCEPT. A failed audio connection ends the call locally only;
     * no token is sent to the peer.
     */
    private fun startAudioConnectionAsCaller() {
        val btAdapter = adapter ?: return
        val address = chatUi.value.remoteAddress ?: return
        val target = btAdapter.getRemoteDevice(address)
        callUi.value = callUi.value.copy(state = CallState.Connecting)
        viewModelScope.launch {
            runCatching { audioCallService.connectTo(target) }
                .onFailure { endLocalCall() }
        }
    }

    /**
     * Cancelling the previous job keeps a single ticker running. The loop stops once the state
     * leaves InCall, and endLocalCall also cancels it, so after three ticks durationSec reads 3.
     */
    private fun startCallDurationTicker() {
        callDurationJob?.cancel()
        callDurationJob = viewModelScope.launch {
            while (callUi.value.state == CallState.InCall) {
                delay(1000)
                callUi.value = callUi.value.copy(durationSec = callUi.value.durationSec + 1)
            }
        }
    }

    /**
     * Re-entrancy guard for endLocalCall. onDisconnected also checks it, so if closeCall reports the
     * end back through that callback, the state is reset only once.
     */
    private var callTerminating = false

    /**
     * The flag is raised before closeCall, so an onDisconnected fired from inside it returns
     * early. The ticker is cancelled before callUi resets to defaults, which also turns speakerOn
     * off.
     */
    private fun endLocalCall() {
        if (callTerminating) return
        callTerminating = true
        callDurationJob?.cancel()
        callDurationJob = null
        audioCallService.closeCall()
        callUi.value = CallUiState()
        callTerminating = false
    }

    private fun shouldShowDevice(device: BluetoothDevice): Boolean {
        // Если есть доступ к BluetoothClass — скрываем только major "Audio/Video".
        // Если доступ не получили — показываем все устройства.
        val btClass = runCatching { device.bluetoothClass }.getOrNull() ?: return true
        return when (btClass.majorDeviceClass) {
            BluetoothClass.Device.Major.AUDIO_VIDEO -> false
            else -> true
        }
    }

    /**
     * The new list is built from the current snapshot. It is saved only under the current peer's
     * address and only when one is set.
     */
    private fun appendAndPersistMessage(message: ChatMessage) {
        val updated = chatUi.value.messages + message
        chatUi.update { it.copy(messages = updated) }
        val addr = chatUi.value.remoteAddress ?: return
        saveHistory(addr, updated)
    }

    /**
     * Status only moves forward. A null status counts as Sent, Delivered replaces only Sent, and
     * Read replaces anything but Read, so a Delivered ack that arrives after Read is ignored.
     */
    private fun updateOutgoingStatus(messageId: String, status: DeliveryStatus) {
        val current = chatUi.value.messages
        var changed = false
        val updated = current.map { msg ->
            if (!msg.fromMe || msg.messageId != messageId) return@map msg
            val currentStatus = msg.deliveryStatus ?: DeliveryStatus.Sent
            val shouldUpdate = when (status) {
                DeliveryStatus.Sent -> false
                DeliveryStatus.Delivered -> currentStatus == DeliveryStatus.Sent
                DeliveryStatus.Read -> currentStatus != DeliveryStatus.Read
            }
            if (!shouldUpdate) return@map msg
            changed = true
            msg.copy(deliveryStatus = status)
        }
        // If no outgoing message matched or moved forward, neither the UI nor storage is touched.
        if (!changed) return
        chatUi.update { it.copy(messages = updated) }
        val addr = chatUi.value.remoteAddress ?: return
        saveHistory(addr, updated)
    }

    /**
     * Notifications are skipped while the app is in the foreground, and on Android 13 and later
     * when POST_NOTIFICATIONS is not granted.
     */
    private fun showIncomingNotificationIfNeeded(rawText: String) {
        if (isAppInForeground()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return
        }
        val senderName = chatUi.value.remoteName ?: "Устройство"
        // Text over 15 characters is cut to its first 15 and given the marker. A 17-character
        // message shows 15 characters plus *....*, while exactly 15 is shown unchanged.
        val preview = if (rawText.length > 15) rawText.take(15) + "*....*" else rawText
        val openIntent = Intent(appContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // With a fixed request code and FLAG_UPDATE_CURRENT, all these notifications share one
        // PendingIntent that opens MainActivity.
        val pi = PendingIntent.getActivity(
            appContext,
            1001,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(appContext, NOTIF_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(senderName)
            .setContentText(preview)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        // The id comes from the current time truncated to Int, so each message gets its own
        // notification instead of replacing the previous one.
        NotificationManagerCompat.from(appContext)
            .notify(System.currentTimeMillis().toInt(), notification)
    }

    /**
     * The channel is created only if it does not already exist. An existing channel is left as it
     * is.
     */
    private fun ensureNotificationChannel() {
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val existing = manager.getNotificationChannel(NOTIF_CHANNEL_ID)
        if (existing != null) return
        val channel = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "Сообщения Bluss",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления о новых сообщениях"
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Counts as foreground when the process lifecycle is at least STARTED, meaning some activity
     * of the app is visible.
     */
    private fun isAppInForeground(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    private fun historyKey(remoteAddress: String): String = "history_$remoteAddress"
    /**
     * The set returned by getStringSet must not be modified, so a mutable copy is returned. A
     * missing entry gives an empty set.
     */
    private fun connectedSet(): MutableSet<String> =
        historyPrefs.getStringSet(PREF_CONNECTED, emptySet())?.toMutableSet() ?: mutableSetOf()

    /**
     * The whole copied set is written back, since preferences store the set as one value.
     */
    private fun rememberConnectedAddress(address: String) {
        val set = connectedSet()
        set.add(address)
        historyPrefs.edit().putStringSet(PREF_CONNECTED, set).apply()
    }

    private fun isPreviouslyConnected(address: String): Boolean =
        connectedSet().contains(address)

    /**
     * Only the last 500 messages are stored. For example, with 520 messages the first 20 are
     * dropped from storage but stay in the current UI list.
     */
    private fun saveHistory(remoteAddress: String, messages: List<ChatMessage>) {
        val arr = JSONArray()
        messages.takeLast(500).forEach { m ->
            arr.put(
                JSONObject().apply {
                    put("id", m.id)
                    put("text", m.text)
                    put("fromMe", m.fromMe)
                    put("ts", m.timestampMs)
                    // Putting a null value removes the key in org.json, so messages without an id
                    // or status are stored without mid or st.
                    put("mid", m.messageId)
                    put("st", m.deliveryStatus?.name)
                }
            )
        }
        historyPrefs.edit().putString(historyKey(remoteAddress), arr.toString()).apply()
    }

    /**
     * Any JSON parse failure yields an empty list. Missing fields get defaults, and an unknown
     * status name becomes null.
     */
    private fun loadHistory(remoteAddress: String): List<ChatMessage> {
        val raw = historyPrefs.getString(historyKey(remoteAddress), null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    add(
                        ChatMessage(
                            id = o.optLong("id", System.currentTimeMillis()),
                            text = o.optString("text", ""),
                            fromMe = o.optBoolean("fromMe", false),
                            timestampMs = o.optLong("ts", System.currentTimeMillis()),
                            messageId = if (o.has("mid") && !o.isNull("mid")) o.getString("mid") else null,
                            deliveryStatus = if (o.has("st") && !o.isNull("st")) {
                                runCatching { DeliveryStatus.valueOf(o.getString("st")) }.getOrNull()
                            } else {
                                null
                            }
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Discovery listening stops first, then both services are shut down before the base class
     * clears up.
     */
    override fun onCleared() {
        stopDiscoveryReceiver(appContext)
        audioCallService.stopAll()
        chatService.close()
        super.onCleared()
    }
}
