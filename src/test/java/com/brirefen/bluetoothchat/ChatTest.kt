/*
 * Checks the chat link end to end under Robolectric. A test peer reads each line the app writes
 * through next() and feeds lines in through send, while the assertions look at the composed text.
 * Outgoing messages are expected as __MSG__|id|Base64 text, acknowledgements as __ACK_D__|id and
 * __ACK_R__|id, and marks as ✓ or ✓✓. The tests also cover saved history, a newer link replacing
 * an older one, notifications while the activity is stopped, and the disconnect path.
 */
package com.brirefen.bluetoothchat

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule(order = 0)
    val appRule = AppRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun radio() = readyRadio(app)

    /**
     * Launches the activity and waits for the first composition before the test touches any node.
     */
    private fun start(): MainActivity = appRule.launch().also { compose.waitForIdle() }

    private fun connected(activity: MainActivity, address: String, name: String) =
        compose.chatWith(activity, bluetoothDevice(address, name))

    /**
     * Types into the only node with a set-text action, then presses send.
     */
    private fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("Отправить").performClick()
    }

    private fun sentId(peer: TestPeer, text: String): String {
        // Destructuring needs at least three parts, and any extra parts are ignored. The body is
        // Base64-decoded into a UTF-8 string, and the id is returned so the test can send acks for
        // it.
        val (tag, id, body) = peer.next().split("|")
        assertEquals("__MSG__", tag)
        assertEquals(text, String(Base64.getDecoder().decode(body)))
        return id
    }

    @Test
    fun tapConnectsWithHistoryAndFailureShowsPrompt() {
        val device = bluetoothDevice("00:11:22:33:44:10", "Собеседник")
        bondedDevices(device)
        // Seeds one stored message with status Read under the key built from the address, so the
        // chat is expected to open with it and show a ✓✓ mark.
        app.getSharedPreferences("chat_history", 0).edit().putString(
            "history_00:11:22:33:44:10", """[{"id":1,"text":"старое","fromMe":true,"ts":1,"mid":"m","st":"Read"}]"""
        ).commit()
        // A closed socket makes the first tap fail, which must raise the prompt while the device
        // list stays visible.
        outgoingSocket(device).close()
        start()
        compose.onNodeWithText("Собеседник").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Собеседник не отвечает", substring = true), 5000)
        compose.onNodeWithText("Собеседник").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Не удалось подключиться").assertDoesNotExist()

        // Clears the shadow's static state, dropping the closed socket, before a working socket is
        // set up.
        ShadowBluetoothDevice.reset()
        outgoingSocket(device)
        compose.onNodeWithText("Собеседник").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Собеседник · подключено"), 5000)
        compose.onNodeWithText("старое").assertExists()
        compose.onNodeWithText("✓✓").assertExists()
    }

    @Test
    fun incomingConnectionOpensTheChatAndANewerOneReplacesIt() {
        val activity = start()
        val first = connected(activity, "00:11:22:33:44:11", "Входящий")
        connected(activity, "00:11:22:33:44:19", "Сменщик")
        // The newer link replaces the first one, and closing the older link afterwards must not
        // end the chat.
        first.close()
        compose.settle()
        compose.onNodeWithText("Сменщик · подключено").assertExists()
    }

    @Test
    fun messagesAreFramedAcknowledgedAndMarked() {
        val peer = connected(start(), "00:11:22:33:44:12", "Друг")
        // Spaces only: this is expected to send nothing, so the first line the peer reads is the
        // trimmed greeting.
        type("   ")
        type("  привет  ")
        val id = sentId(peer, "привет")
        compose.onNodeWithText("привет").assertExists()
        // One ✓ appears right after sending; __ACK_R__ raises it to ✓✓, and the later __ACK_D__
        // must not lower it again.
        compose.onNodeWithText("✓").assertExists()
        peer.send("__ACK_R__|$id")
        compose.waitUntilAtLeastOneExists(hasText("✓✓"), 5000)
        peer.send("__ACK_D__|$id")
        peer.send(framed("m1", "здравствуй"))
        compose.waitUntilAtLeastOneExists(hasText("здравствуй"), 5000)
        // An incoming framed message is answered with both acks in either order, hence the
        // comparison as a set.
        assertEquals(setOf("__ACK_D__|m1", "__ACK_R__|m1"), setOf(peer.next(), peer.next()))
        compose.onNodeWithText("✓✓").assertExists()
        // An unframed line still shows as text but gets no acks, since the next two acks belong to
        // m2.
        peer.send("просто строка")
        peer.send(framed("m2", "ещё"))
        compose.waitUntilAtLeastOneExists(hasText("ещё"), 5000)
        compose.onNodeWithText("просто строка").assertExists()
        assertEquals(setOf("__ACK_D__|m2", "__ACK_R__|m2"), setOf(peer.next(), peer.next()))
    }

    @Test
    fun historyComesBackForTheSameAddressOnly() {
        val activity = start()
        val first = connected(activity, "00:11:22:33:44:13", "Старый")
        type("запомни")
        // Reading the ack moves the mark to ✓✓, and history must keep that mark across the
        // reconnect.
        first.send("__ACK_R__|" + sentId(first, "запомни"))
        compose.waitUntilAtLeastOneExists(hasText("✓✓"), 5000)
        first.close()
        // Closing the link drops the chat, so its messages leave the screen before the same
        // address reconnects.
        compose.waitUntilDoesNotExist(hasText("запомни"), 5000)
        val again = connected(activity, "00:11:22:33:44:13", "Старый")
        compose.onNodeWithText("запомни").assertExists()
        compose.onNodeWithText("✓✓").assertExists()
        again.close()
        compose.waitUntilDoesNotExist(hasText("запомни"), 5000)
        // History belongs to a single address, so a different peer sees none of it.
        connected(activity, "00:11:22:33:44:14", "Новый")
        compose.onNodeWithText("запомни").assertDoesNotExist()
    }

    @Test
    fun backgroundMessagePostsNotificationWithoutReadAck() {
        val peer = connected(start(), "00:11:22:33:44:15", "Коллега")
        val scenario = appRule.scenario
        // CREATED stops the activity; idling the main looper lets pending main-thread work run
        // before the message arrives.
        scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        peer.send(framed("n1", "очень длинное сообщение"))
        // While the activity is stopped, only the delivery ack goes out, and a notification is
        // posted instead of a read ack.
        assertEquals("__ACK_D__|n1", peer.next())
        compose.waitUntil(5000) { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("brirefen_messages", posted.channelId)
        assertEquals("Коллега", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The expected text keeps the first 15 characters of the 23-character message and appends
        // *....*.
        assertEquals("очень длинное с*....*", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        scenario.moveToState(Lifecycle.State.RESUMED)
        peer.send(framed("n2", "коротко"))
        peer.send(framed("n3", "ещё раз"))
        val expected = setOf("__ACK_D__|n2", "__ACK_R__|n2", "__ACK_D__|n3", "__ACK_R__|n3")
        // Back in RESUMED, each message gets both acks and no further notification is posted.
        assertEquals(expected, List(4) { peer.next() }.toSet())
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun emojiOnlyMessagesShowLargeWithoutMark() {
        val peer = connected(start(), "00:11:22:33:44:16", "Смайлик")
        peer.send(framed("e1", " 😀 "))
        compose.waitUntilAtLeastOneExists(hasText("😀"), 5000)
        assertEquals(setOf("__ACK_D__|e1", "__ACK_R__|e1"), setOf(peer.next(), peer.next()))
        type("👍")
        sentId(peer, "👍")
        compose.onNodeWithText("👍").assertExists()
        // Emoji-only bubbles carry no ✓, so none exists after 👍, and the plain ок adds exactly
        // one.
        compose.onAllNodesWithText("✓").assertCountEquals(0)
        type("ок")
        sentId(peer, "ок")
        compose.onAllNodesWithText("✓").assertCountEquals(1)
    }

    @Test
    fun disconnectClosesTheLinkAndListensAgain() {
        val activity = start()
        val peer = connected(activity, "00:11:22:33:44:17", "Первый")
        compose.onNodeWithText("Отключиться").performClick()
        compose.waitUntilDoesNotExist(hasText("Первый · подключено"), 5000)
        // The disconnect button must close the peer's socket, not only leave the chat screen.
        assertFalse(peer.socket.isConnected)
        // A new incoming link after the disconnect shows that listening has resumed; when it
        // closes, the device list with the discovery button returns.
        val second = connected(activity, "00:11:22:33:44:18", "Второй")
        second.close()
        compose.waitUntilDoesNotExist(hasText("Второй · подключено"), 5000)
        compose.onNodeWithText("Поиск").assertExists()
    }
}
