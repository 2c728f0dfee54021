/*
 * Keeps a tenant id in a header and an interaction id and profile id in a body, each made once
 * with the message and never replaced; the getters hand out those same objects for callers to fill
 * through their setters. The auto-reply message reuses both nested types, extending the header
 * with a status and recipient.
 */
package com.syratec.outbound.model.agentconsole;

/**
 * Tells the agent console that an interaction is terminated.
 */
public class ACTerminateMessage {

	private final MsgHeader header = new MsgHeader();
	private final MsgBody body = new MsgBody();

	public MsgHeader getHeader() {
		return header;
	}

	public MsgBody getBody() {
		return body;
	}

	public static class MsgHeader {
		private long tenantId;

		public void setTenantId(long tenantId) {
			this.tenantId = tenantId;
		}
	}

	public static class MsgBody {
		private String interactionId;
		private long profileId;

		public void setInteractionId(String interactionId) {
			this.interactionId = interactionId;
		}

		public void setProfileId(long profileId) {
			this.profileId = profileId;
		}
	}
}
