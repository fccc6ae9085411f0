/*
 * Drives voice calls through the UI under Robolectric. Call control lines travel on the chat link,
 * where peer.next() reads them and peer.send writes them, while a separate socket carries the
 * audio. Fake recorder and player hooks feed in captured sound and collect the played bytes. The
 * main looper is advanced by hand to move the call timer.
 */
package com.brirefen.bluetoothchat

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CallTest {
    /**
     * Order 0 makes AppRule the outer rule, so it wraps the compose rule.
     */
    @get:Rule(order = 0)
    val appRule = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val peerDevice = bluetoothDevice("00:11:22:33:44:20", "Абонент")

    @Before
    fun radio() = readyRadio(app)

    /**
     * Launches the activity, waits for composition to settle and opens a chat with peerDevice,
     * then returns the activity together with the chat-link peer.
     */
    private fun chat(): Pair<MainActivity, TestPeer> {
        val activity = appRule.launch()
        compose.waitForIdle()
        return activity to compose.chatWith(activity, peerDevice)
    }

    @Test
    fun outgoingCallCarriesAudioBothWaysAndEnds() {
        val voice = ByteArray(320) { it.toByte() }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // This flag makes the source hand out the 320 bytes only once. Later reads return 0
            // after a 10 ms sleep, so the reading loop does not spin.
            var spoken = false
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                if (spoken) return 0.also { Thread.sleep(10) }
                spoken = true
                voice.copyInto(data, offset)
                return voice.size
            }
        })
        val played = LinkedBlockingQueue<List<Byte>>()
        // Collects each chunk the player receives, from whatever thread writes it, into a blocking
        // queue that the test polls.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.put(data.toList()) }
        val (_, peer) = chat()
        compose.onNodeWithText("Позвонить").performClick()
        assertEquals("__CALL_INVITE__", peer.next())
        compose.onNodeWithText("Исходящий звонок").assertExists()

        // Set up before the accept line goes out, so the socket already exists when the caller
        // opens the audio link.
        val call = TestPeer(outgoingSocket(peerDevice))
        peer.send("__CALL_ACCEPT__")
        compose.waitUntilAtLeastOneExists(hasText("0:00"), 5000)
        assertArrayEquals(voice, call.bytes(voice.size))
        call.write(byteArrayOf(7, 8, 9))
        // Playback comes in whole two-byte units: of 7, 8 and 9 only 7 and 8 play, and 9 waits
        // until 10 completes the next pair.
        assertEquals(listOf<Byte>(7, 8), played.poll(5, TimeUnit.SECONDS))
        call.write(byteArrayOf(10))
        assertEquals(listOf<Byte>(9, 10), played.poll(5, TimeUnit.SECONDS))
        // Two one-second steps of the main looper move the timer from 0:00 to 0:02.
        repeat(2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        compose.onNodeWithText("0:02").assertExists()

        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        compose.onNodeWithText("Динамик: выкл").performClick()
        compose.onNodeWithText("Динамик: вкл").assertExists()
        // The speaker label and AudioManager's speakerphone flag must change together.
        assertTrue(audio.isSpeakerphoneOn)
        compose.onNodeWithText("Динамик: вкл").performClick()
        assertFalse(audio.isSpeakerphoneOn)

        compose.onNodeWithText("Завершить").performClick()
        assertEquals("__CALL_END__", peer.next())
        // Ending the call closes the audio socket as well as sending the end line.
        assertFalse(call.socket.isConnected)
        compose.onNodeWithText("Завершить").assertDoesNotExist()
    }

    @Test
    fun incomingCallIsRejectedOrAcceptedAndEndedByThePeer() {
        val (activity, peer) = chat()
        peer.send("__CALL_INVITE__")
        compose.waitUntilAtLeastOneExists(hasText("Входящий звонок"), 5000)
        // A rejected invite sends the reject line and drops the call screen, which leaves the chat
        // ready for the second invite.
        compose.onNodeWithText("Отклонить").performClick()
        assertEquals("__CALL_REJECT__", peer.next())
        compose.onNodeWithText("Входящий звонок").assertDoesNotExist()

        peer.send("__CALL_INVITE__")
        compose.waitUntilAtLeastOneExists(hasText("Входящий звонок"), 5000)
        compose.onNodeWithText("Принять").performClick()
        assertEquals("__CALL_ACCEPT__", peer.next())
        compose.onNodeWithText("Соединение…").assertExists()
        // After accepting, the peer opens the audio connection into the app's audioCallService
        // listener.
        val first = activity.connectIn(peerDevice, "audioCallService")
        compose.waitUntilAtLeastOneExists(hasText("0:00"), 5000)
        // A second audio connection takes over: a byte arrives on it, and closing the first
        // connection neither ends the call nor closes the second.
        val second = activity.connectIn(peerDevice, "audioCallService")
        second.bytes(1)
        first.close()
        compose.settle()
        compose.onNodeWithText("Завершить").assertExists()
        assertTrue(second.socket.isConnected)
        // An end line from the peer closes the call screen without any local click.
        peer.send("__CALL_END__")
        compose.waitUntilDoesNotExist(hasText("Завершить"), 5000)
    }
}
