/*
 * Spring Boot entry point. main starts the application context, which imports the SccFoundation
 * and SccNotifications configuration and scans the service clients, outbound email and services
 * packages for components.
 */
package com.syratec.outboundemail;

import com.syratec.foundation.SccFoundation;
import com.syratec.notifications.SccNotifications;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

@Import({SccFoundation.class, SccNotifications.class})
@Component
@SpringBootApplication()
@ComponentScan({ "com.syratec.service.clients", "com.syratec.outboundemail", "com.syratec.services" })
public class OutboundEmailSvcApp {

    public static void main(String[] args) {
        SpringApplication.run(OutboundEmailSvcApp.class, args);
    }
}
