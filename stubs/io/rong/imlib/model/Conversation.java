// Plain stand-in for the RongCloud IM conversation model in this project (only the conversation type).
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		/**
		 * Only PRIVATE in this stub; RongCloud also defines GROUP, CHATROOM and other types.
		 */
		PRIVATE("private");

		private final String name;

		ConversationType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
