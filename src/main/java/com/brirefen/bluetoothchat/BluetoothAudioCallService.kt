/*
 * Runs a two-way voice call over a Bluetooth RFCOMM socket by streaming raw 16 kHz mono 16-bit PCM
 * from the microphone to the peer and playing the bytes it receives. A socket comes from either
 * the accept loop started by startServer or from connectTo, and both pass it to setupCallSocket.
 * That method replaces any earlier call and launches a mic job and a speaker job on the caller's
 * scope. The fields callSocket, micJob and speakerJob hold the current call; closeCall clears them
 * and resets audio routing, and stopAll also ends the accept loop.
 */
package com.brirefen.bluetoothchat

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("MissingPermission")
class BluetoothAudioCallService(
    context: Context,
    private val uuid: UUID,
    private val scope: CoroutineScope,
    private val onConnected: (deviceName: String?, address: String) -> Unit,
    private val onDisconnected: () -> Unit,
) {
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var serverSocket: BluetoothServerSocket? = null
    private var callSocket: BluetoothSocket? = null
    private var acceptJob: Job? = null
    private var micJob: Job? = null
    private var speakerJob: Job? = null

    fun startServer(serviceName: String) {
        // Repeated calls do nothing while the loop exists; stopAll clears acceptJob so the server
        // can be started again.
        if (acceptJob != null) return
        val btAdapter = adapter ?: return
        val server = btAdapter.listenUsingRfcommWithServiceRecord(serviceName, uuid)
        serverSocket = server
        acceptJob = scope.launch(Dispatchers.IO) {
            try {
                while (isActive) {
                    // accept blocks until the next client arrives, and the loop keeps listening
                    // during a call, so a new client replaces the current call.
                    val socket = server.accept()
                    setupCallSocket(socket)
                }
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                // Closing serverSocket in stopAll makes the blocked accept throw, which lands here
                // and ends the loop together with the current call.
                closeCall()
            }
        }
    }

    suspend fun connectTo(device: BluetoothDevice) {
        val btAdapter = adapter ?: return
        withContext(Dispatchers.IO) {
            // A running discovery slows connection attempts, so it is cancelled before connecting.
            btAdapter.cancelDiscovery()
            val socket = device.createRfcommSocketToServiceRecord(uuid)
            // Blocks until connected and throws IOException to the caller on failure, after
            // closing the socket.
            try { socket.connect() } catch (e: Exception) { socket.close(); throw e }
            setupCallSocket(socket)
        }
    }

    fun setSpeaker(enabled: Boolean) {
        // Speakerphone routing is applied together with communication mode so that it affects the
        // call stream.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = enabled
    }

    /**
     * Can run more than once, including from the jobs' finally blocks, and onDisconnected fires on
     * each run.
     */
    fun closeCall() {
        micJob?.cancel()
        speakerJob?.cancel()
        micJob = null
        speakerJob = null
        try { callSocket?.close() } catch (_: Exception) {}
        callSocket = null
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
        onDisconnected()
    }

    fun stopAll() {
        acceptJob?.cancel()
        acceptJob = null
        try { serverSocket?.close() } catch (_: Exception) {}
        serverSocket = null
        closeCall()
    }

    private fun setupCallSocket(socket: BluetoothSocket) {
        // Closing the old socket makes the old jobs' blocked reads and writes fail. Their finally
        // blocks then see that callSocket is no longer their socket and leave the new call
        // running.
        if (callSocket != null && callSocket != socket) {
            try { callSocket?.close() } catch (_: Exception) {}
        }
        callSocket = socket
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        val remote = socket.remoteDevice
        // Reading the name may fail without permission; the address is still reported
        val deviceName = runCatching { remote.name }.getOrNull()
        onConnected(deviceName, remote.address)

        val sampleRate = 16_000
        val channelIn = AudioFormat.CHANNEL_IN_MONO
        val channelOut = AudioFormat.CHANNEL_OUT_MONO
        val encoding = AudioFormat.ENCODING_PCM_16BIT
        // getMinBufferSize returns a negative error code on failure, and the floor turns it into
        // 2048. At 32000 bytes per second, 2048 bytes hold 64 ms of audio.
        val minIn = AudioRecord.getMinBufferSize(sampleRate, channelIn, encoding).coerceAtLeast(2048)
        val minOut = AudioTrack.getMinBufferSize(sampleRate, channelOut, encoding).coerceAtLeast(2048)

        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            sampleRate,
            channelIn,
            encoding,
            minIn
        )

        val player = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(encoding)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelOut)
                    .build()
            )
            .setBufferSizeInBytes(minOut)
            .build()

        micJob = scope.launch(Dispatchers.IO) {
            val out = socket.outputStream
            // 1024 bytes hold 512 samples, which is 32 ms of audio per chunk.
            val buffer = ByteArray(1024)
            try {
                recorder.startRecording()
                while (isActive) {
                    val read = recorder.read(buffer, 0, buffer.size)
                    // AudioRecord.read returns negative error codes, so only positive counts are
                    // sent, with a flush after each chunk so it goes out immediately.
                    if (read > 0) {
                        out.write(buffer, 0, read)
                        out.flush()
                    }
                }
            } catch (_: Exception) {
            } finally {
                try { recorder.stop() } catch (_: Exception) {}
                recorder.release()
                // Either loop ending tears down the whole call: closeCall cancels the other job,
                // and closing the socket unblocks its pending read. A call already replaced by a
                // newer connection is left alone.
                if (callSocket == socket) closeCall()
            }
        }

        speakerJob = scope.launch(Dispatchers.IO) {
            val input = socket.inputStream
            val buffer = ByteArray(1024)
            // A read may end inside a 16-bit sample: its odd byte waits at the buffer's start.
            var carried = 0
            try {
                player.play()
                while (isActive) {
                    val read = input.read(buffer, carried, buffer.size - carried)
                    // A return of -1 means the peer closed the stream, and the finally block then
                    // ends the call.
                    if (read <= 0) break
                    // Clearing the low bit keeps only whole samples. For example, with carried 1
                    // and read 6 there are 7 bytes, so 6 are written, carried stays 1, and
                    // buffer[6] moves to buffer[0].
                    val whole = (carried + read) and 1.inv()
                    player.write(buffer, 0, whole)
                    carried = carried + read - whole
                    if (carried == 1) buffer[0] = buffer[whole]
                }
            } catch (_: Exception) {
            } finally {
                // stop throws on a track that failed to initialise, and the catch lets release and
                // teardown still run.
                try { player.stop() } catch (_: Exception) {}
                player.release()
                if (callSocket == socket) closeCall()
            }
        }
    }
}
