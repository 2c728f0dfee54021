package com.syratec.notifications;

import com.syratec.notifications.model.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the notifications server: logs each notification with all its fields.
 */
public class NotificationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationManager.class);

    public void handleNotification(Notification notification) {
        LOGGER.info("Notification: {}", notification);
    }
}
