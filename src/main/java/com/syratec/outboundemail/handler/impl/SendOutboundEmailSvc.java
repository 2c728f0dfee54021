/*
 * Routes each outbound email message by its type to one of five send paths and reports whether
 * that path returned GENERAL_SUCCESS. The new, reply, auto-reply and transcript paths load the
 * profile's mail account send data, build an EmailInfo and send it through the injected
 * EmailAdapter. A GENERAL_ERROR return or a MessagingException counts as failure, and the
 * exception is handed to the NotificationHandler instead of being rethrown. Auto-reply also writes
 * a reply history entry and a status row, new and reply record the outcome through
 * DispatcherService, and reply and auto-reply update campaign metrics.
 */
package com.syratec.outboundemail.handler.impl;

import com.syratec.db.scc.SccTenantInfoManager;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.logging.LoggingContext;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.outbound.dispatcher.DispatcherService;
import com.syratec.outbound.model.OEMessage;
import com.syratec.outboundemail.db.model.NotificationsStatus;
import com.syratec.outboundemail.db.model.OutboundEmailStatus;
import com.syratec.outboundemail.db.model.Profiles;
import com.syratec.outboundemail.email.EmailAdapter;
import com.syratec.outboundemail.email.EmailInfo;
import com.syratec.outboundemail.email.EmailNotificationSender;
import com.syratec.outboundemail.email.MailAccountSendData;
import com.syratec.outboundemail.email.svc.GenericOutboundEmailClientHandler;
import com.syratec.outboundemail.exception.DispatchException;
import com.syratec.outboundemail.exception.MessagingException;
import com.syratec.outboundemail.handler.OActionHandler;
import com.syratec.outboundemail.metrics.FailType;
import com.syratec.outboundemail.metrics.MetricMonitorRegistry;
import com.syratec.outboundemail.metrics.MetricMonitorRegistry.CampaignKey;
import com.syratec.outboundemail.model.ErrorCodes;
import com.syratec.outboundemail.model.Interaction;
import com.syratec.outboundemail.model.InteractionReply;
import com.syratec.outboundemail.model.OutboundState;
import com.syratec.outboundemail.notifications.NotificationHandler;
import com.syratec.outboundemail.service.SCCDataService;
import com.syratec.outboundemail.util.MessageUtil;
import com.syratec.outboundemail.util.Utilities;
import com.syratec.services.clients.model.ContentType;
import com.syratec.text.common.OEMessageType;
import com.syratec.text.common.OutboundEmailRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@PerformanceLogger
@Service
public class SendOutboundEmailSvc implements OActionHandler<OEMessage> {

	/**
	 * Performs the actual send for every path except notifications. Each caller treats a
	 * GENERAL_ERROR return from it the same way as a MessagingException it throws.
	 */
	@Autowired
    EmailAdapter emailAdapter;

    /**
     * Used only by saveReplyToCloud, to create, fill and complete a cloud copy of an auto-reply.
     */
    @Autowired
    GenericOutboundEmailClientHandler client;

    private static final Logger LOGGER = LoggerFactory.getLogger(SendOutboundEmailSvc.class);

    /**
     * Builds a reply subject by checking the prefix case-insensitively, so "re: order" is returned
     * unchanged while "Order" becomes "Re: Order".
     */
    private String getSubjectFromIntxTitle(String intxTitle) {
        if (intxTitle.toUpperCase().startsWith("RE:")) {
            return intxTitle;
        } else {
            return "Re: " + intxTitle;
        }
    }

    /**
     * Runs in order: load the interaction and account, save reply history, save a PENDING status,
     * send, update the status, dispatch, then optionally save to the cloud. The three early
     * returns give GENERAL_ERROR before any status row exists, and only the account and history
     * failures count a failure metric.
     */
    public ErrorCodes sendAutoReplyEmail(String interactionId, Long domainId, OutboundEmailRequest request) {
        // Set before the lookup, so the not-found error below is logged with the interaction id.
        LoggingContext.setLogContext(LoggingContext.Field.INTERACTION_ID, interactionId);
        Interaction interaction = Profiles.loadInteractionById(interactionId, domainId);
        if (interaction == null ) {
            LOGGER.error("InteractionId was not found");
            return ErrorCodes.GENERAL_ERROR;
        }
        LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, interaction.getTenantId());
        LOGGER.debug("Load MailAccountSendData data for ProfileId {}", interaction.getProfileId());
        MailAccountSendData mailAcct = Profiles.loadAccountsSendData(interaction.getTenantId(), interaction.getProfileId(), domainId);

        if (mailAcct == null) {
            LOGGER.error("Outbound email configuration for profile was not found");
            MetricMonitorRegistry.incOEFailure(
                new CampaignKey(interaction.getProfileId(), domainId), FailType.EMAIL_SEND_FAIL);
            return ErrorCodes.GENERAL_ERROR;
        } 
        // Set before the history entry and EmailInfo are built, so both take the account's reply
        // address.
        interaction.setToAddress(mailAcct.getReplyEmailAddress());
        // One id links the history entry and the status row saved below.
        String repliesId = Utilities.getUniqueReplyId();
        // Save a REPLY entry in the outbound email replies history
        if (saveReplyToHistory(interaction, request, mailAcct, repliesId) != ErrorCodes.GENERAL_SUCCESS) {
            LOGGER.error("Error while saving replyTo history for {}", interactionId);
            MetricMonitorRegistry.incOEFailure(
                new CampaignKey(interaction.getProfileId(), domainId), FailType.EMAIL_SEND_FAIL);

            return ErrorCodes.GENERAL_ERROR;
        }

        // Saved as PENDING before the send. Each branch below then updates the same object to
        // FAILED or SUCCESS through updateOutboundemailStatusReply.
        OutboundEmailStatus outboundemailStatus = new OutboundEmailStatus(interactionId, repliesId, OutboundState.PENDING, "", interaction.getTenantId());
        OutboundEmailStatus.saveOutboundemailStatus(outboundemailStatus);

        // Never reassigned, so the from name passed to EmailInfo is always null.
        String authorName = null;
        // Only fills in a missing subject, and writes it back onto the request so the EmailInfo
        // constructor below reads it.
        if (StringUtils.isEmpty(request.getSubject())) {
            String emailTitle = getSubjectFromIntxTitle(interaction.getTitle());
            request.setSubject(emailTitle);
        }
        EmailInfo emailInfo = new EmailInfo(interaction, request.getEmailId(), request.getSubject(), request.getBody(), request.getFileUploads(), mailAcct);
        emailInfo.setFromName(authorName);
        emailInfo.setNewEmail(true);
        emailInfo.setItemId(interactionId);
        ErrorCodes status = ErrorCodes.GENERAL_SUCCESS;
        try {
            if (emailAdapter.sendOutboundEmail(emailInfo) == ErrorCodes.GENERAL_ERROR) {
                outboundemailStatus.setStatus(OutboundState.FAILED);
                OutboundEmailStatus.updateOutboundemailStatusReply(outboundemailStatus);
                MetricMonitorRegistry.incOEFailure(
                    new CampaignKey(interaction.getProfileId(), domainId), FailType.EMAIL_SEND_FAIL);
                status = ErrorCodes.GENERAL_ERROR;
            } else {
                outboundemailStatus.setStatus(OutboundState.SUCCESS);
                OutboundEmailStatus.updateOutboundemailStatusReply(outboundemailStatus);
                MetricMonitorRegistry.incCampaignTotalOutboundEmails(new CampaignKey(interaction.getProfileId(), domainId));
            }
        } catch (com.syratec.outboundemail.exception.MessagingException e) {
            LOGGER.error("ERROR sending email", e);
            status = ErrorCodes.GENERAL_ERROR;
            outboundemailStatus.setStatus(OutboundState.FAILED);
            OutboundEmailStatus.updateOutboundemailStatusReply(outboundemailStatus);
            // Notification handler
            NotificationHandler handler = SccAppContextUtil.getService(NotificationHandler.class);
            handler.handleNotification(e, mailAcct );
        }

        // Runs whatever the send outcome was. A dispatch failure is only logged and does not
        // change the returned status.
        try {
            DispatcherService.dispatch(interaction, status);
        } catch (DispatchException e) {
            LOGGER.error("Error sending RMQ message", e);
        }
        // When compatibility is off, the cloud result replaces the send status. A failed send
        // followed by a successful cloud save therefore returns GENERAL_SUCCESS, and the reverse
        // returns GENERAL_ERROR.
        if(!emailInfo.isCompatibilityEnabled()) {
            status = saveReplyToCloud(emailInfo, String.valueOf(domainId))
                    ? ErrorCodes.GENERAL_SUCCESS : ErrorCodes.GENERAL_ERROR;
        }
        return status;
    }

    /**
     * Save Reply in Cloud.
     *
     * @param emailInfo EmailInfo
     * @param domainId domain Id
     * @return result of completing the outbound email
     */
    private boolean saveReplyToCloud(final EmailInfo emailInfo, final String domainId) {
      // The id from createOutboundEmail is passed to the content and complete calls, so the three
      // calls must run in this order.
      boolean result = false;
      String emailId = client.createOutboundEmail(emailInfo, domainId);
      result = client.createOutboundEmailContent(emailInfo.getBody(), domainId,
          emailId, ContentType.TEXT.toString());
      // Overwrites the content call's result, so the returned value reflects only the complete
      // call.
      result = client.complete(domainId, emailId);
      return result;
    }

    /**
     * Assigns the shared replies id before initialization fills the rest from the interaction,
     * request and account, then persists the entry and returns the code from that step.
     */
    private ErrorCodes saveReplyToHistory(Interaction interaction, OutboundEmailRequest item, MailAccountSendData mailAcct, String repliesId) {
        InteractionReply interactionReply = new InteractionReply();
        interactionReply.setId(repliesId);
        InteractionReply.initializeInteractionReply(interactionReply,
                interaction, item, mailAcct);
        return InteractionReply.interactionReply(interactionReply);
    }

    /**
     * Sends a message that has no stored interaction: the account is looked up by domain and
     * profile, and the tenant is resolved from the domain. A missing account returns GENERAL_ERROR
     * before any attachment work is done.
     */
    private ErrorCodes sendEmailWithoutInteraction(Long domainId, Long profileId, OutboundEmailRequest item) {
        MailAccountSendData mailAcct = Profiles.loadAccountsSendDataByDomainId(domainId, profileId);
        ErrorCodes status = ErrorCodes.GENERAL_SUCCESS;
        if (mailAcct  == null) {
            LOGGER.error("MailAccountSendData data not found");
            return ErrorCodes.GENERAL_ERROR;
        }
        Long tenantId = SccTenantInfoManager.getInstance().getTenantIdByDomainId(domainId);
        // Attachments are moved first because the body rewrite below is given the moved uploads.
        item.setFileUploads(
            MessageUtil.moveAttachmentFilesUnderInteractionDirectory(item.getInteractionId(), item.getFileUploads(), tenantId));

        // Element 0 of the returned pair becomes the sent body, and element 1 replaces the item's
        // body, which is what the dispatch call below receives.
        String[] pReplyMsg = MessageUtil.replaceHtmlUrlForComposeEmail(
           item.getBody(), item.getFileUploads(), item.getInteractionId(), tenantId, "");

        EmailInfo emailInfo = new EmailInfo(item, mailAcct);
        emailInfo.setBody(pReplyMsg[0]);
        item.setBody(pReplyMsg[1]);

        try {
            if (emailAdapter.sendOutboundEmail(emailInfo) == ErrorCodes.GENERAL_ERROR) {
                status = ErrorCodes.GENERAL_ERROR;
            }
        } catch (MessagingException e1) {
            LOGGER.error("ERROR sending email", e1);
            NotificationHandler handler = SccAppContextUtil.getService(NotificationHandler.class);
            handler.handleNotification(e1, mailAcct );
            status = ErrorCodes.GENERAL_ERROR;
        }

        // Checks the item's own type, so a message routed here is dispatched only when its email
        // item is also NEW. A dispatch failure is only logged.
        if (item.getMessageType() == OEMessageType.NEW) {
            try {
                DispatcherService.dispatch(emailInfo, item, status, profileId);
            } catch (DispatchException e) {
                LOGGER.error("Error sending RMQ message", e);
            }
        }
        return status;
    }

    /**
     * Sends without any mail account lookup. The status row starts as PENDING and becomes FAILED
     * only for GENERAL_ERROR, so any other code is recorded as SUCCESS. The row is inserted once,
     * after the send.
     */
    private ErrorCodes sendNotifications(final OEMessage message) {
        final Long tenantId = SccTenantInfoManager.getInstance().getTenantIdByDomainId(message.getDomainId());
        NotificationsStatus notificationStatus = new NotificationsStatus(tenantId, message.getProfileId(), OutboundState.PENDING,
            message.getEmailItem().getMailAccountType());
        EmailNotificationSender sender = new EmailNotificationSender(message.getEmailItem());
        ErrorCodes errorCode = sender.sendNotification();
        if (errorCode == ErrorCodes.GENERAL_ERROR) {
            notificationStatus.setStatus(OutboundState.FAILED);
        } else {
            notificationStatus.setStatus(OutboundState.SUCCESS);
        }
        SccAppContextUtil.getService(SCCDataService.class).insertNotificationsStatus(notificationStatus);
        return errorCode;
    }

    /**
     * Follows auto-reply's send and metric handling without reply history or status rows. The
     * tenant comes from the domain, and the reply is identified by the message's interaction id.
     */
    public ErrorCodes sendReplyEmail(final OEMessage message) {
        final Long tenantId = SccTenantInfoManager.getInstance().getTenantIdByDomainId(message.getDomainId());
        LOGGER.debug("Load MailAccountSendData data for ProfileId {}", message.getProfileId());
        MailAccountSendData mailAcct = Profiles.loadAccountsSendData(tenantId, message.getProfileId(), message.getDomainId());

        if (mailAcct == null) {
            LOGGER.error("Outbound email configuration for profile was not found");
            MetricMonitorRegistry.incOEFailure(
                new CampaignKey(message.getProfileId(), message.getDomainId()), FailType.EMAIL_SEND_FAIL);
            return ErrorCodes.GENERAL_ERROR;
        }
        // Moved before the src rewrite because replaceHtmlSrcUrl is given the moved uploads.
        message.getEmailItem().setFileUploads(MessageUtil.moveAttachmentFilesUnderInteractionDirectory(
                message.getInteractionId(), message.getEmailItem().getFileUploads(), tenantId));

        // The rewritten body goes only into the EmailInfo. The item's body is left as it was.
        String emailBody = MessageUtil.replaceHtmlSrcUrl(
                message.getEmailItem().getBody(), message.getEmailItem().getFileUploads(), message.getInteractionId(), tenantId);

        EmailInfo emailInfo = new EmailInfo(message.getEmailItem(), mailAcct);
        emailInfo.setItemId(message.getInteractionId());
        emailInfo.setBody(emailBody);
        ErrorCodes status = ErrorCodes.GENERAL_SUCCESS;
        try {
            if (emailAdapter.sendOutboundEmail(emailInfo) == ErrorCodes.GENERAL_ERROR) {
                MetricMonitorRegistry.incOEFailure(
                    new CampaignKey(message.getProfileId(), message.getDomainId()), FailType.EMAIL_SEND_FAIL);
                status = ErrorCodes.GENERAL_ERROR;
            } else {
                MetricMonitorRegistry.incCampaignTotalOutboundEmails(new CampaignKey(message.getProfileId(), message.getDomainId()));
            }
        } catch (com.syratec.outboundemail.exception.MessagingException e) {
            LOGGER.error("ERROR sending email", e);
            status = ErrorCodes.GENERAL_ERROR;
            // Notification handler
            NotificationHandler handler = SccAppContextUtil.getService(NotificationHandler.class);
            handler.handleNotification(e, mailAcct );
        }
        try {
            // Passes the item's unrewritten body together with the send status. A dispatch failure
            // is only logged and does not change the returned status.
            DispatcherService.dispatch(emailInfo, message.getEmailItem().getBody(), status, message.getProfileId());
        } catch (DispatchException e) {
            LOGGER.error("Error sending RMQ message", e);
        }
        return status;
    }

    /**
     * Sends the item as given: no attachment moving, no body rewrite, no dispatch, and no failure
     * metric on send errors. Only a missing account counts a failure metric.
     */
    public ErrorCodes sendTranscript(final OEMessage message) {
        final Long tenantId = SccTenantInfoManager.getInstance().getTenantIdByDomainId(message.getDomainId());
        LOGGER.debug("Load MailAccountSendData data for ProfileId {}", message.getProfileId());

        MailAccountSendData mailAcct = Profiles.loadAccountsSendData(tenantId, message.getProfileId(), message.getDomainId());

        if (mailAcct == null) {
            LOGGER.error("Outbound email configuration for profile was not found");
            MetricMonitorRegistry.incOEFailure(
                new CampaignKey(message.getProfileId(), message.getDomainId()), FailType.EMAIL_SEND_FAIL);
            return ErrorCodes.GENERAL_ERROR;
        }

        EmailInfo emailInfo = new EmailInfo(message.getEmailItem(), mailAcct);
        emailInfo.setItemId(message.getInteractionId());
        try {
            if (emailAdapter.sendOutboundEmail(emailInfo) == ErrorCodes.GENERAL_ERROR) {
                return ErrorCodes.GENERAL_ERROR;
            }
        } catch (com.syratec.outboundemail.exception.MessagingException e) {
            LOGGER.error("ERROR sending email", e);
            NotificationHandler handler = SccAppContextUtil.getService(NotificationHandler.class);
            handler.handleNotification(e, mailAcct );
            return ErrorCodes.GENERAL_ERROR;
        }
        return ErrorCodes.GENERAL_SUCCESS;
    }

    
    /**
     * Sets the domain and profile in the log context before routing, so every path logs with them.
     * An unhandled message type only logs at debug level and returns false.
     */
    @Override
    public boolean handle(OEMessage message) {
        boolean result = false;
        LoggingContext.setLogContext(LoggingContext.Field.DOMAIN_ID, message.getDomainId());
        LoggingContext.setLogContext(LoggingContext.Field.PROFILE_ID, message.getProfileId());
        switch (message.getMessageType()) {
            case NEW:
                // NEW gets only the ids and the email item; the later cases pass either the
                // interaction id and item, or the whole message.
                result = (sendEmailWithoutInteraction(message.getDomainId(), message.getProfileId(), message.getEmailItem()) == ErrorCodes.GENERAL_SUCCESS);
                break;
            case AUTOREPLY:
                result = (sendAutoReplyEmail(message.getInteractionId(), message.getDomainId(), message.getEmailItem()) == ErrorCodes.GENERAL_SUCCESS);
                break;
            case REPLY:
                result = (sendReplyEmail(message) == ErrorCodes.GENERAL_SUCCESS);
                break;
            case NOTIFICATION:
                result = (sendNotifications(message) == ErrorCodes.GENERAL_SUCCESS);
                break;
            case TRANSCRIPT:
                result = (sendTranscript(message) == ErrorCodes.GENERAL_SUCCESS);
                break;
            default:
                LOGGER.debug("Default");    
                break;
        }
        return result;
    }
}
