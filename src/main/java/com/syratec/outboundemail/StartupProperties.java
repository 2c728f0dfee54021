/*
 * Holds outbound-email service settings under the app.services.outboundemail prefix, with the NAS
 * location copied from StartupPropertiesApp at construction. SMTP host, port, user and display
 * name have in-code defaults that setter binding can replace. The attachment storage path is a
 * format pattern. init logs the resulting values once through toString.
 */
package com.syratec.outboundemail;

import javax.annotation.PostConstruct;

import org.hibernate.validator.constraints.NotEmpty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties("app.services.outboundemail")
public class StartupProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartupProperties.class);

    /**
     * There is no setter, so this is set only from StartupPropertiesApp in the constructor, never
     * from this class's own prefix.
     */
    @NotEmpty
    private String naslocation;
    /**
     * There is no setter, so the pattern stays as written. It takes three values in order, e.g.
     * String.format(pattern, "a", "b", "c") gives "a/tenants/b/emailAttachments/c".
     */
    private String attachmentStoragePath = "%s/tenants/%s/emailAttachments/%s";
    
    // Default values used when none is configured
    private String smtphost = "localhost";
    /**
     * Port 25 is used whenever smtpport is not configured.
     */
    private int smtpport = 25;
    private String smtpUser = "noreply@mailer.example";
    private String smtpUserName = "Admin Notification";
    
    /**
     * Spring supplies the StartupPropertiesApp bean here, so the app.naslocation value is read
     * from that bean rather than bound on this class.
     */
    public StartupProperties(StartupPropertiesApp props) {
        this.naslocation = props.getNaslocation();
    }

    /**
     * Logs the settings once at bean initialization; the attachment path is not part of the
     * output.
     */
    @PostConstruct
    public void init() {
        LOGGER.info(this.toString());
    }
 
    public String getAttachmentStoragePath() {
        return this.attachmentStoragePath;
    }

    public String getNasLocation() {
        return this.naslocation;
    }

    /**
     * @return the smtphost
     */
    public String getSmtphost() {
        return smtphost;
    }

    /**
     * @param smtphost the smtphost to set
     */
    public void setSmtphost(String smtphost) {
        this.smtphost = smtphost;
    }

    /**
     * @return the smtpport
     */
    public int getSmtpport() {
        return smtpport;
    }

    /**
     * @param smtpport the smtpport to set
     */
    public void setSmtpport(int smtpport) {
        this.smtpport = smtpport;
    }

    /**
     * @return the smtpUser
     */
    public String getSmtpUser() {
        return smtpUser;
    }

    /**
     * @param smtpUser the smtpUser to set
     */
    public void setSmtpUser(String smtpUser) {
        this.smtpUser = smtpUser;
    }

    /**
     * @return the smtpUserName
     */
    public String getSmtpUserName() {
        return smtpUserName;
    }

    /**
     * @param smtpUserName the smtpUserName to set
     */
    public void setSmtpUserName(String smtpUserName) {
        this.smtpUserName = smtpUserName;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("StartupPropertiesApp [");
        if(null != naslocation) {
            sb.append("naslocation=");
            sb.append(naslocation);
        }
        if(null != smtphost) {
            sb.append("smtphost=");
            sb.append(smtphost);
        }
        if(null != smtpUser) {
            sb.append("smtpUser=");
            sb.append(smtpUser);
        }
        if(null != smtpUserName) {
            sb.append("smtpUserName=");
            sb.append(smtpUserName);
        }
        // The port is a primitive int, so it is always printed, 25 by default.
        sb.append("smtpport=");
        sb.append(smtpport);
        sb.append("]");
        return sb.toString();
    }
 }
