/*
 * Lays out a chat as a header, a scrolling list of bubbles that fills the spare height, and an
 * input row at the bottom. The text field's content is local remembered state, not part of
 * ChatUiState, and it leaves the composable only through onSend. Each bubble is aligned and
 * coloured by who sent it, and isEmojiOnly decides whether it uses large-emoji mode.
 */
package com.brirefen.bluetoothchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The peer and the connection state, the messages (own ones on the right) and the input row. The
 * send button hands the typed text to onSend and clears the field.
 */
@Composable
internal fun ChatScreen(state: ChatUiState, onSend: (String) -> Unit) {
    // Kept across recompositions but not in the ViewModel, so the typed text is lost if the
    // composable leaves the tree.
    var input by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize()) {
        // Any state other than Connected, Connecting included, gets the connecting suffix.
        Text(
            text = (state.remoteName ?: state.remoteAddress ?: "") +
                if (state.connectionState == ConnectionState.Connected) " · подключено" else " · подключение…",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(16.dp)
        )
        // weight(1f) gives the list all the height the header and input row leave free, which
        // keeps the input row on screen.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Lazy list keys must be unique; two messages with the same key make Compose throw.
            items(state.messages, key = ChatMessageIdSelector) { message ->
                BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = if (message.fromMe) Alignment.CenterEnd else Alignment.CenterStart
                ) {
                    val colors = MaterialTheme.colorScheme
                    ChatBubbleContent(
                        message = message,
                        largeEmojiMode = isEmojiOnly(message.text),
                        bubbleColor = if (message.fromMe) colors.primary else colors.surface,
                        textColor = if (message.fromMe) colors.onPrimary else colors.onSurface
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = { Text("Сообщение") },
                modifier = Modifier.weight(1f)
            )
            // Sends the text exactly as typed, blanks and outer spaces included, then clears the
            // field. Any trimming or skipping of empty text is left to onSend.
            Button(onClick = { onSend(input); input = "" }) { Text("Отправить") }
        }
    }
}

/**
 * True for a text made only of emoji: symbols, skin-tone modifiers, joiners, variation selectors
 * and spaces between them.
 */
private fun isEmojiOnly(text: String): Boolean {
    // codePoints() checks an emoji outside the BMP as one code point rather than two surrogates.
    // For example, " 😀 " trims to one OTHER_SYMBOL code point and passes, "ок" contains letters
    // and fails, and "   " trims to empty and gives false.
    val trimmed = text.trim()
    return trimmed.isNotEmpty() && trimmed.codePoints().allMatch {
        Character.getType(it) == Character.OTHER_SYMBOL.toInt() ||
            it in 0x1F3FB..0x1F3FF || it == 0x200D || it in 0xFE00..0xFE0F || Character.isWhitespace(it)
    }
}
