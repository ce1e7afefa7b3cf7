/*
 * Carries a single Chat, set only in the constructor and read back through getChat.
 */
package pro.zensatro.cardif.events;

import pro.zensatro.cardif.models.Chat;

public class ChatUpdatedEvent {
	private Chat mChat;

	public ChatUpdatedEvent(Chat chat) {
		mChat = chat;
	}

	public Chat getChat() {
		return mChat;
	}
}
