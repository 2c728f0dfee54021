/*
 * Static link between the retry service and the email worker pool. execute wraps an email in an
 * EmailTask and submits it to the email queue pool. When the task runs, an email with NAS or cloud
 * attachments whose files are not ready but are present in storage goes to the retry queue, or is
 * dropped with a log line once expired. Otherwise it is marked attachment-ready and sent.
 * EmailRetryService calls execute again later, so an email can cycle between the two until its
 * files are ready or it expires.
 */
package com.syratec.outboundemail.service;

import com.syratec.foundation.logging.LoggingContext;
import com.syratec.outboundemail.email.EmailInfo;
import com.syratec.outboundemail.email.EmailSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OESServiceHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(OESServiceHelper.class);

	private static EmailRetryService emailService = EmailRetryService.getInstance();

	private static OETaskService taskService = OETaskService.getEmailQueueInstance();

	public static final int MAX_RETRY = 3;

	private OESServiceHelper() {
		// avoid instantiation of service helper class
	}

	public static void addEmailForRetry(EmailInfo emailInfo) {
		emailService.addEmailForRetry(emailInfo);
	}

	public static void execute(EmailInfo emailInfo) {
		taskService.execute(new EmailTask(emailInfo));
	}

	public static class EmailTask implements Runnable {

		private EmailInfo emailInfo = null;

		public EmailTask(EmailInfo emailInfo) {
			this.emailInfo = emailInfo;
		}

		@Override
		public void run() {
			// Block sending the email until the attachments are downloaded from cloud.
			try {
				if (emailInfo == null) {
					return;
				}

				// The log context is set per task because tasks run on pooled threads shared by
				// many tenants.
				LoggingContext.setLogContext(LoggingContext.Field.TENANT_ID, emailInfo.getTenantId());
				LoggingContext.setLogContext(LoggingContext.Field.PROFILE_ID, emailInfo.getMailAccountSendData().getProfileId());

				if (emailInfo.hasAttachmentOnNAS() || emailInfo.hasAttachmentsOnCloud()) {
					if (!EmailSender.isFileReady(emailInfo) && emailInfo.areFilesPresentInStorage()) {
						if (!emailInfo.hasEmailExpired()) {
							addEmailForRetry(emailInfo);
						} else {
							LOGGER.info("Email has expired due to corrupted attachment for {}", emailInfo.getLogString());
						}
						return;
					} else {
						emailInfo.setAttachmentReady(true);
					}
				}

				// Strictly greater: a retry count of 3 still sends, while 4 is only logged.
				if (emailInfo.getRetryCount() > MAX_RETRY) {
					LOGGER.debug("Max email retry [{}] has been reached for {}", emailInfo.getRetryCount(), emailInfo.getLogString());
				} else {
					EmailSender.sendEmail(emailInfo);
				}
			} catch(Exception e) {
				LOGGER.error("Unexpected error", e);
			}
		}
	}
}
