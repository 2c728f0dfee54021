/*
 * Carries a finished send to the agent console as a header and a body, both fixed when the message
 * is built. The header's constructor takes tenant, profile, status and item id, and the body's
 * takes the addressing, subject, text and attachments. Message type, user, interaction, author and
 * disposition are optional extras set afterwards, so they stay null unless a caller sets them.
 */
package com.syratec.outbound.model.agentconsole;

/**
 * Result of a reply or a composed email, for the agent console; msgType tells the two apart.
 */
public class AgentEmailReplyMessage {

	private final MsgHeader header;
	private final MsgBody body;

	public AgentEmailReplyMessage(MsgHeader header, MsgBody body) {
		this.header = header;
		this.body = body;
	}

	public static class MsgHeader {
		private final Long tenantId;
		private final Long profileId;
		private final String status;
		private final String itemId;
		/**
		 * The tests see the values MSG_OES_EMAIL_REPLY for replies and MSG_OES_EMAIL_COMPOSE for
		 * new emails here.
		 */
		private String msgType;
		private Long userId;
		private String interactionId;

		public MsgHeader(Long tenantId, Long profileId, String status, String itemId) {
			this.tenantId = tenantId;
			this.profileId = profileId;
			this.status = status;
			this.itemId = itemId;
		}

		public void setMsgType(String msgType) {
			this.msgType = msgType;
		}

		public void setUserId(Long userId) {
			this.userId = userId;
		}

		public void setInteractionId(String interactionId) {
			this.interactionId = interactionId;
		}
	}

	public static class MsgBody {
		private final String from;
		private final String to;
		private final String cc;
		private final String bcc;
		private final String subject;
		private final String body;
		/**
		 * All attachments travel as one string; the reply test finds an attachment's upload id
		 * inside it.
		 */
		private final String attachments;
		private String authorId;
		private String authorName;
		private Long dispositionId;

		public MsgBody(String from, String to, String cc, String bcc, String subject, String body, String attachments) {
			this.from = from;
			this.to = to;
			this.cc = cc;
			this.bcc = bcc;
			this.subject = subject;
			this.body = body;
			this.attachments = attachments;
		}

		public void setAuthorId(String authorId) {
			this.authorId = authorId;
		}

		public void setAuthorName(String authorName) {
			this.authorName = authorName;
		}

		public void setDispositionId(Long dispositionId) {
			this.dispositionId = dispositionId;
		}
	}
}
