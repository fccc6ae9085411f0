/*
 * Maps a chat message to its id as a reusable function object.
 */
package com.brirefen.bluetoothchat

internal object ChatMessageIdSelector : (ChatMessage) -> Any {
    override fun invoke(message: ChatMessage) = message.id
}
