/*
 * Turns a send failure on an outbound mail account into a notification, but only for
 * authentication failures, connection failures and revoked OAuth2 tokens. Every other error code
 * is only logged at debug level. The notification carries the account's tenant, profile and domain
 * and is marked as outbound. It names the account by its outbound address, or by its reply address
 * when that is empty. It also carries an error type mapped from the code, and is passed to the
 * injected NotificationManager.
 */
package com.syratec.outboundemail.notifications;

import com.syratec.notifications.NotificationManager;
import com.syratec.notifications.model.EmailErrorType;
import com.syratec.notifications.model.Notification;
import com.syratec.outboundemail.email.MailAccountSendData;
import com.syratec.outboundemail.exception.MessagingException;
import com.syratec.outboundemail.model.ErrorCodes;
import com.syratec.text.common.MailAccountType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificationHandler {

    @Autowired
    NotificationManager notificationManager;

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationHandler.class);

    public void handleNotification(MessagingException messagingException, MailAccountSendData mailAcct) {

        if (messagingException.getErrorCode() == ErrorCodes.AUTHENTICATION_FAILED ||
                messagingException.getErrorCode() == ErrorCodes.CONN_FAILED ||
                messagingException.getErrorCode() == ErrorCodes.OAUTH2_TOKEN_REVOKED) {


            Notification notification = new Notification(mailAcct.getTenantId(), mailAcct.getProfileId());
            notification.setDomainId(mailAcct.getDomainId());
            notification.setMailAccountType(MailAccountType.OUTBOUND);
            // An empty outbound address falls back to the reply address; isEmpty is called
            // directly, so the outbound address must not be null.
            notification.setMailAccountUserName(
                    mailAcct.getEmailAddressOutbound().isEmpty() ?
                            mailAcct.getReplyEmailAddress() : mailAcct.getEmailAddressOutbound());


            // The outer check guarantees one of these three branches matches, so the error type is
            // always set before sending: an authentication failure maps to AUTHENTICATION, a
            // revoked token to TOKEN_REVOKED and a connection failure to GENERAL.
            if (messagingException.getErrorCode() == ErrorCodes.AUTHENTICATION_FAILED) {

                notification.setEmailErrorType(EmailErrorType.AUTHENTICATION);

            } else if (messagingException.getErrorCode() == ErrorCodes.OAUTH2_TOKEN_REVOKED){

                notification.setEmailErrorType(EmailErrorType.TOKEN_REVOKED);

            } else if (messagingException.getErrorCode() == ErrorCodes.CONN_FAILED){

                notification.setEmailErrorType(EmailErrorType.GENERAL);

            }

            LOGGER.debug("Sending to notifications... error code {}", messagingException.getErrorCode());

            notificationManager.handleNotification(notification);
        }
        else {
            LOGGER.debug("No need  to send to notifications... error code {}", messagingException.getErrorCode());
        }
    }

}
