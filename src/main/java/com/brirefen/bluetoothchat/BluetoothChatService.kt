/*
 * Runs a one-connection RFCOMM text chat. startServer accepts incoming sockets in a background
 * loop, and connectTo dials out. Both hand the socket to setupSocket, which makes it the active
 * connection and replaces any earlier one. Each active socket gets a UTF-8 writer that send uses,
 * and a receiver coroutine that passes each line to onMessage. The service's own lock guards
 * activeSocket and writer. close stops accepting, closes the server socket and then the
 * connection.
 */
package com.brirefen.bluetoothchat

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BluetoothChatService(
    private val uuid: UUID,
    private val scope: CoroutineScope,
    private val onConnected: (peerName: String?, peerAddress: String) -> Unit,
    private val onDisconnected: () -> Unit,
    private val onMessage: (String) -> Unit
) {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private var serverSocket: BluetoothServerSocket? = null
    private var acceptJob: Job? = null

    private var activeSocket: BluetoothSocket? = null
    private var writer: BufferedWriter? = null
    private var receiverJob: Job? = null

    fun startServer(serviceName: String) {
        // acceptJob is cleared only by close, so later calls do nothing until then; with no
        // adapter the call also returns silently.
        if (acceptJob != null) return
        val btAdapter = adapter ?: return

        val server = btAdapter.listenUsingRfcommWithServiceRecord(serviceName, uuid)
        serverSocket = server

        acceptJob = scope.launch(Dispatchers.IO) {
            // Any accept failure ends the accept loop
            try {
                while (isActive) {
                    val socket = server.accept()
                    // Each accepted socket takes over from the current connection, so a newer peer
                    // replaces an older one.
                    setupSocket(socket)
                }
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                // A failure from accept that is not a cancellation also drops the current
                // connection.
                closeActive()
            }
        }
    }

    suspend fun connectTo(device: BluetoothDevice) {
        val btAdapter = adapter ?: return
        withContext(Dispatchers.IO) {
            // An ongoing scan slows a connection attempt, so it is stopped first.
            btAdapter.cancelDiscovery()
            val socket = device.createRfcommSocketToServiceRecord(uuid)
            // A failed attempt closes its socket before the exception reaches the caller.
            try { socket.connect() } catch (e: Exception) { socket.close(); throw e }
            // A connected outgoing socket replaces any current connection, just as an accepted one
            // does.
            setupSocket(socket)
        }
    }

    fun send(text: String) {
        // With no active connection the text is dropped.
        val w = writer ?: return
        scope.launch(Dispatchers.IO) {
            try {
                // One send at a time, so that two texts and their newlines never interleave.
                synchronized(w) {
                    w.write(text)
                    w.newLine()
                    w.flush()
                }
            } catch (_: Exception) {
            }
        }
    }

    fun close() {
        acceptJob?.cancel()
        acceptJob = null

        serverSocket?.close()
        serverSocket = null

        closeActive()
    }

    private fun setupSocket(socket: BluetoothSocket) {
        synchronized(this) {
            // Closing the old socket makes its receiver's read fail. That receiver's finally block
            // then skips onDisconnected, because activeSocket already holds the new socket.
            if (activeSocket != null && activeSocket != socket) {
                try {
                    activeSocket?.close()
                } catch (_: Exception) {
                }
            }
            activeSocket = socket
            writer = BufferedWriter(OutputStreamWriter(socket.outputStream, Charsets.UTF_8))
        }

        // Cancelling does not unblock readLine; the old receiver ends when its socket closes.
        receiverJob?.cancel()

        val peerDevice = socket.remoteDevice
        // Reading the name can throw, for example a SecurityException without permission, so it
        // falls back to null.
        val peerName = try {
            peerDevice.name
        } catch (_: Throwable) {
            null
        }
        val peerAddress = peerDevice.address

        // This runs on the IO thread that set up the socket, before any line is read.
        onConnected(peerName, peerAddress)

        receiverJob = scope.launch(Dispatchers.IO) {
            val reader = BufferedReader(InputStreamReader(socket.inputStream, Charsets.UTF_8))
            try {
                while (isActive) {
                    // A null line means the peer closed the stream, which ends the loop normally.
                    val line = reader.readLine() ?: break
                    // Empty lines are never passed to onMessage.
                    if (line.isNotEmpty()) onMessage(line)
                }
            } catch (_: Exception) {
            } finally {
                // Only clear the shared state and report the end if this socket is still the
                // active one
                synchronized(this@BluetoothChatService) {
                    if (activeSocket == socket) {
                        activeSocket = null
                        writer = null
                        onDisconnected()
                    }
                }
                try {
                    socket.close()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Reports onDisconnected even when no socket was active. A receiver whose read fails because
     * of this close finds activeSocket already null, so it does not report the disconnect again.
     */
    private fun closeActive() {
        receiverJob?.cancel()
        receiverJob = null

        synchronized(this) {
            activeSocket?.close()
            activeSocket = null
            writer = null
        }
        onDisconnected()
    }
}
