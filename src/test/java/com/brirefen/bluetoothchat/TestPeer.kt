/*
 * Test helpers that stand in for the far end of the app's Bluetooth links under Robolectric. A
 * TestPeer wraps one shadowed socket. Its daemon thread copies every byte the app writes into a
 * queue, which bytes and next drain with a timeout, while write and send push bytes toward the
 * app. The extension functions reach the app's server socket through its view model by reflection
 * and accept a connection on it. chatWith then waits until the UI shows the link as connected.
 */
package com.brirefen.bluetoothchat

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The other phone on one RFCOMM link: writes into the app's socket through the shadow's input
 * feeder and reads what the app writes from its output sink, on a thread of its own that stays
 * alive, as the pipe wants.
 */
class TestPeer(val socket: BluetoothSocket) {
    /**
     * Bytes the app wrote, kept as ints so a negative end-of-stream read can stop the loop without
     * being queued.
     */
    private val received = LinkedBlockingQueue<Int>()

    init {
        thread(isDaemon = true) {
            val sink = shadowOf(socket).outputStreamSink
            // A negative read means the app closed its output and breaks the loop; if the sink
            // throws instead, runCatching ends the thread quietly.
            runCatching { while (true) received.put(sink.read().takeIf { it >= 0 } ?: break) }
        }
    }

    fun write(bytes: ByteArray) = shadowOf(socket).inputStreamFeeder.run {
        write(bytes)
        flush()
    }

    fun send(line: String) = write("$line\n".toByteArray())

    /**
     * Each byte waits at most five seconds, so bytes(3) can block for up to fifteen seconds before
     * failing the test.
     */
    fun bytes(count: Int) = ByteArray(count) { (received.poll(5, TimeUnit.SECONDS) ?: error("the app wrote nothing")).toByte() }

    /**
     * Takes one byte at a time up to the newline and drops the newline; the rest is decoded as
     * UTF-8, matching send's toByteArray.
     */
    fun next(): String = String(generateSequence { bytes(1)[0] }.takeWhile { it != '\n'.code.toByte() }.toList().toByteArray())

    fun close() = shadowOf(socket).inputStreamFeeder.close()
}

/**
 * For example, id 7 with text hi gives __MSG__|7|aGk=.
 */
fun framed(id: String, text: String) = "__MSG__|$id|" + Base64.getEncoder().encodeToString(text.toByteArray())

/**
 * The server socket the app's chat or call service listens on. Robolectric hands the test no other
 * way to it: addIncomingRfcommConnection serves startRfcommServer, not listenUsingRfcomm....
 */
fun MainActivity.serverSocket(service: String): BluetoothServerSocket {
    val viewModel = ViewModelProvider(this)[BluetoothChatViewModel::class.java]
    return ReflectionHelpers.getField(ReflectionHelpers.getField<Any>(viewModel, service), "serverSocket")
}

/** A peer connecting to the chat server, once the app shows the chat with it. */
@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.chatWith(activity: MainActivity, device: BluetoothDevice): TestPeer {
    val peer = activity.connectIn(device)
    // Waits up to five seconds for the device's status label to show.
    waitUntilAtLeastOneExists(hasText("${device.name} · подключено"), 5000)
    return peer
}

/** A peer connecting to the app's server, as accept() hands it to the app. */
fun MainActivity.connectIn(device: BluetoothDevice, service: String = "chatService") =
    TestPeer(shadowOf(serverSocket(service)).deviceConnected(device))

/**
 * The socket the app gets from createRfcommSocketToServiceRecord: Robolectric gives every device
 * and UUID the same one and leaves its remote device unset, so it is set here.
 */
fun outgoingSocket(device: BluetoothDevice): BluetoothSocket =
    device.createRfcommSocketToServiceRecord(UUID.randomUUID()).also { ReflectionHelpers.setField(it, "mDevice", device) }
