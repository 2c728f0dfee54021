package com.syratec.notifications;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Stand-in for the notifications library configuration: gives the NotificationManager.
 */
@Configuration
@Import(NotificationManager.class)
public class SccNotifications {
}
