/*
 * Builds agent-console messages from interaction and email data and publishes each one through
 * RabbitMqService together with the tenant id. Each public dispatch overload delegates to one
 * private builder: terminate, auto-reply result, reply result or compose result. Reply and compose
 * both use AgentEmailReplyMessage with the same header and body layout. They differ in message
 * type, and compose also copies user, interaction, author and disposition fields from the request.
 * Every exception thrown by the send is wrapped in ACDispatchException.
 */
package com.syratec.outbound.dispatcher;

import com.syratec.foundation.rmq.RabbitMqService;
import com.syratec.outbound.model.agentconsole.ACTerminateMessage;
import com.syratec.outbound.model.agentconsole.AgentEmailReplyMessage;
import com.syratec.outbound.model.agentconsole.EmailAutoReplyMessage;
import com.syratec.outboundemail.email.EmailInfo;
import com.syratec.outboundemail.exception.ACDispatchException;
import com.syratec.outboundemail.model.ErrorCodes;
import com.syratec.outboundemail.model.Interaction;
import com.syratec.text.common.FileUploadInfo;
import com.syratec.text.common.MessageType;
import com.syratec.text.common.OutboundEmailRequest;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public final class RmqDispatchHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(RmqDispatchHandler.class);

	public RmqDispatchHandler() {
		super();
	}
	
	public void dispatch(Interaction inter) throws ACDispatchException {
		sendIntrxTerminateMsg(inter);
	}
	
	public void dispatch(Interaction inter, ErrorCodes status) {
		sendAutoReplyMsg(inter,status);
	}

	public void dispatch(EmailInfo emailInfo, String replyMsg,
			ErrorCodes status, Long profileId) {
		sendReplyMessage(emailInfo, replyMsg, status, profileId);
	}

	public void dispatch(EmailInfo emailInfo, OutboundEmailRequest saveRequest, 
			 ErrorCodes status, Long profileId) {
		sendComposeEmailMessage(emailInfo, saveRequest, status, profileId);
	}
	
	// Private Helper Methods
	private void sendIntrxTerminateMsg(final Interaction inter) {
        ACTerminateMessage msg = new ACTerminateMessage();

		// The terminate message carries only the tenant, interaction id and profile id, all read
		// from the interaction.
		msg.getHeader().setTenantId(inter.getTenantId());
		msg.getBody().setInteractionId(inter.getId());
		msg.getBody().setProfileId(inter.getProfileId());
		LOGGER.debug("Dispatching interaction to terminate to AgentConsole:  interactionId[{}]", inter.getId());
		try {
        	RabbitMqService.sendMessage(inter.getTenantId(), msg);
		} catch (Exception exc) {
        	// The %s inserts the caught exception's toString, so its class and message appear in
        	// the wrapped exception's text.
        	final String errMsg = String.format("Exception in AC dispatch - terminate for %s", exc);
			LOGGER.error("Dispatching to AC failed with exception {}", exc);
        	throw new ACDispatchException(errMsg, exc);
        }
	}
	
	private void sendAutoReplyMsg(final Interaction inter, ErrorCodes result) {
        EmailAutoReplyMessage msg = new EmailAutoReplyMessage();
        msg.getHeader().setTenantId(inter.getTenantId());
        // Only GENERAL_SUCCESS maps to "SUCCESS"; any other code, and null, becomes "FAILED"
        // because the comparison is by reference.
        msg.getHeader().setStatus(result == ErrorCodes.GENERAL_SUCCESS ? "SUCCESS" : "FAILED");
        // The result goes back with the interaction's own To address and its interaction and
        // profile ids.
        msg.getHeader().setTo(inter.getToAddress());

        msg.getBody().setInteractionId(inter.getId());
        msg.getBody().setProfileId(inter.getProfileId());

        LOGGER.debug("Sending auto reply result message: status[{}], profileId[{}]", result, inter.getProfileId());
        
    	try {
			RabbitMqService.sendMessage(inter.getTenantId(), msg);
    	} catch (Exception exc) {
            throw new ACDispatchException("Error sending RMQ message", exc);
    	}
	}

	private void sendComposeEmailMessage(EmailInfo emailInfo, 
    		OutboundEmailRequest saveRequest, 
    		 ErrorCodes errorCode, Long profileId) {
    	// Same mapping as the auto-reply: GENERAL_SUCCESS gives "SUCCESS", everything else
    	// including null gives "FAILED".
    	String status = errorCode == ErrorCodes.GENERAL_SUCCESS ? "SUCCESS" : "FAILED";
        AgentEmailReplyMessage.MsgHeader header = new AgentEmailReplyMessage.MsgHeader(emailInfo.getTenantId(),
                profileId, status, emailInfo.getItemId());
        header.setMsgType(MessageType.MSG_OES_EMAIL_COMPOSE.getMsgId());
        // User and interaction ids come from the compose request, not from emailInfo; the reply
        // path never sets them.
        header.setUserId(saveRequest.getUserId());
        header.setInteractionId(saveRequest.getInteractionId());

        // The compose message body has the same layout as the reply message body
        JSONArray attachmentsJSONArray = getAttachmentsJsonArray(emailInfo.getListOfFileUploads().values());
        AgentEmailReplyMessage.MsgBody body = new AgentEmailReplyMessage.MsgBody(emailInfo.getFromAddress(),
                emailInfo.getToAddresses(), 
                emailInfo.getCcAddresses(), emailInfo.getBccAddresses(), emailInfo.getSubject(), 
                saveRequest.getBody(), attachmentsJSONArray.toString());
        body.setAuthorId(saveRequest.getAuthorId());
        body.setAuthorName(saveRequest.getAuthorName());
        // Author and disposition fields exist only on compose messages; sendReplyMessage leaves
        // them unset.
        body.setDispositionId(saveRequest.getDispositionId());
        LOGGER.debug("Sending compose email result message: status[{}], profileId[{}]", status, profileId);
        AgentEmailReplyMessage msg = new AgentEmailReplyMessage(header, body);
        
        try  {
			RabbitMqService.sendMessage(emailInfo.getTenantId(), msg);
		} catch (Exception exc) {
			throw new ACDispatchException("Error sending RMQ message", exc);
		}
	}

	private void sendReplyMessage(EmailInfo emailInfo, String replyMsg, 
									  ErrorCodes errorCode, Long profileId) {
		// A non-success code still produces a message, marked "FAILED", rather than being skipped.
		String status = errorCode == ErrorCodes.GENERAL_SUCCESS ? "SUCCESS" : "FAILED";
        AgentEmailReplyMessage.MsgHeader header = new AgentEmailReplyMessage.MsgHeader(emailInfo.getTenantId(),
                profileId, status, emailInfo.getItemId());
        // Only the message type and the body text (replyMsg) distinguish this from the compose
        // message.
        header.setMsgType(MessageType.MSG_OES_EMAIL_REPLY.getMsgId());

        JSONArray attachmentsJSONArray = getAttachmentsJsonArray(emailInfo.getListOfFileUploads().values());
        AgentEmailReplyMessage.MsgBody body = new AgentEmailReplyMessage.MsgBody(emailInfo.getFromAddress(),
                emailInfo.getToAddresses(), 
                emailInfo.getCcAddresses(), emailInfo.getBccAddresses(), emailInfo.getSubject(), 
                replyMsg, attachmentsJSONArray.toString());

        LOGGER.debug("Sending Reply result message: status[{}], profileId[{}]", status, profileId);
        AgentEmailReplyMessage msg = new AgentEmailReplyMessage(header, body);
        
        try  {
			// Every builder publishes through the same static call and wraps any exception the
			// same way, so callers see ACDispatchException regardless of the cause.
			RabbitMqService.sendMessage(emailInfo.getTenantId(), msg);
		} catch (Exception exc) {
			throw new ACDispatchException("Error sending RMQ message", exc);
		}
	}

	/**
	 * Turns each upload into a JSON object with five keys. An empty collection yields an empty
	 * array, which stringifies to "[]", so the body always gets a valid JSON array string.
	 */
	private JSONArray getAttachmentsJsonArray(Collection<FileUploadInfo> collection) {
		JSONArray array = new JSONArray();
		for (FileUploadInfo fileInfo: collection) {
    		JSONObject fileUpload = new JSONObject();
			fileUpload.put("uploadId", fileInfo.getUploadId());
			fileUpload.put("fileSize", fileInfo.getFileSize());
			fileUpload.put("diskFileName", fileInfo.getDiskFileName());
			fileUpload.put("origFileName", fileInfo.getOrigFileName());
			// Stored as a JSON boolean, for example "inline":true, not as a string.
			fileUpload.put("inline", fileInfo.isInline());
			array.put(fileUpload);
		}
		return array;
	}
}
