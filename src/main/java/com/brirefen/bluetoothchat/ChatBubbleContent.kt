/*
 * Renders one chat message inside a width-constrained box. In large-emoji mode it shows oversized
 * bare text in a fixed dark color and ignores the caller's colors. Otherwise it draws a rounded
 * bubble capped at 80% of the available width. Messages from the local user also get a delivery
 * tick.
 */
package com.brirefen.bluetoothchat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun BoxWithConstraintsScope.ChatBubbleContent(
    message: ChatMessage,
    largeEmojiMode: Boolean,
    bubbleColor: Color,
    textColor: Color
) {
    // Large-emoji mode drops the bubble, padding and ticks, and trims surrounding whitespace so
    // the glyphs sit tight.
    if (largeEmojiMode) {
        Text(
            text = message.text.trim(),
            fontSize = 52.sp,
            lineHeight = 56.sp,
            color = Color(0xFF111827)
        )
    } else {
        // maxWidth comes from the enclosing BoxWithConstraints scope, so a 400.dp container caps
        // the bubble at 320.dp.
        val maxBubbleWidth = maxWidth * 0.8f
        // The small corner forms the bubble's tail on the sender's side.
        val shape =
            if (message.fromMe) {
                RoundedCornerShape(
                    topStart = 18.dp,
                    topEnd = 18.dp,
                    bottomEnd = 5.dp,
                    bottomStart = 18.dp
                )
            } else {
                RoundedCornerShape(
                    topStart = 18.dp,
                    topEnd = 18.dp,
                    bottomEnd = 18.dp,
                    bottomStart = 5.dp
                )
            }
        Box(
            modifier = Modifier
                .widthIn(max = maxBubbleWidth)
                .clip(shape)
                .background(bubbleColor)
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Weight with fill = false lets long text shrink to leave room for the tick, while
                // short text keeps its natural width.
                Text(
                    text = message.text,
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // Received messages and ones without a status show no tick. Sent and Delivered
                // share a single tick, and only Read shows two.
                if (message.fromMe && message.deliveryStatus != null) {
                    Text(
                        text = when (message.deliveryStatus) {
                            DeliveryStatus.Sent,
                            DeliveryStatus.Delivered -> "✓"

                            DeliveryStatus.Read -> "✓✓"
                            // The null branch keeps the when exhaustive. The check above means it
                            // adds nothing visible.
                            null -> ""
                        },
                        style = MaterialTheme.typography.labelSmall,
                        color = textColor.copy(alpha = 0.78f)
                    )
                }
            }
        }
    }
}
