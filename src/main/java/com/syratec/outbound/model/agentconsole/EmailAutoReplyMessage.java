package com.syratec.outbound.model.agentconsole;

/**
 * Result of an auto-reply, for the agent console: SUCCESS or FAILED and the address it went to.
 */
public class EmailAutoReplyMessage {

	private final MsgHeader header = new MsgHeader();
	private final ACTerminateMessage.MsgBody body = new ACTerminateMessage.MsgBody();

	public MsgHeader getHeader() {
		return header;
	}

	public ACTerminateMessage.MsgBody getBody() {
		return body;
	}

	public static class MsgHeader extends ACTerminateMessage.MsgHeader {
		private String status;
		private String to;

		public void setStatus(String status) {
			this.status = status;
		}

		public void setTo(String to) {
			this.to = to;
		}
	}
}
