/*
 * Holds the SQL statements used for mail accounts, social items and replies, send status,
 * notifications, contact lookup and file uploads as string constants. Every statement uses
 * positional ? parameters, so callers must bind values in exactly the order the columns and
 * conditions appear in each string. The class has a private constructor and only static constants,
 * so it is never instantiated.
 */
package com.syratec.outboundemail.db;

public class OutboundEmailSQL {

    private OutboundEmailSQL() {
    }

    //Mail Accounts
    //@formatter:off
    public final static String QRY_LOAD_MAIL_ACCOUNT = "SELECT "
        + "id, accountType, host, usernameVaultId, passwordVaultId, smtpHost, smtpPort, "
        + "smtpusernameVaultId, smtppasswordVaultId, replyEmailAddress, host, timeout, connectiontimeout, smtpOutbound, emailAddressOutbound, outgoingTokenId FROM mailaccounts " 
        + "WHERE tenantId = ? " 
        + " AND profileId = ? AND deletionTime = 0";

    /**
     * Unlike QRY_LOAD_MAIL_ACCOUNT, this checks the tenant on the profiles row through the join
     * and also returns ma.tenantId. Only accounts with deletionTime = 0 count as live.
     */
    public static final String QRY_LOAD_MAIL_ACCOUNT_BY_PROFILEID = "SELECT " +
    	"ma.id, ma.tenantId, ma.accountType, ma.host, ma.usernameVaultId, ma.passwordVaultId, ma.smtpHost, ma.smtpPort, " +
    	"ma.smtpusernameVaultId, ma.smtppasswordVaultId, ma.replyEmailAddress, ma.host, ma.timeout, ma.connectiontimeout, ma.smtpOutbound, ma.emailAddressOutbound, ma.outgoingTokenId " +
    	"FROM mailaccounts ma JOIN profiles p ON ma.profileId = p.id " +
    	"WHERE p.tenantId = ? AND p.id = ? AND ma.deletionTime = 0";
    
    /**
     * Parameter order here is item id first, then tenantId, the reverse of the mail-account
     * queries.
     */
    public static final String QRY_LOAD_SOCIALITEM_BY_ID = "SELECT s.tenantId, s.profileId, s.url, s.title, s.author, "
        + "s.pictureURL, s.videoURL FROM socialitems s "
        + "WHERE s.id = ? and s.tenantId = ?";
 
    /**
     * The annotation applies to the socialitemsdata insert constant declared just below it.
     */
    @SuppressWarnings("squid:S1192")
    //INSERT QUERIES
    public static final String QRY_SCC_INSERT_SOCIALITEMSDATA = "INSERT INTO socialitemsdata (id, tenantId, socialitemid, profileid, creationtime, fulldata, replydata, telligentKnowledged, telligentContainerId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    public static final String QRY_SCC_INSERT_SOCIALITEMSEXT = "INSERT INTO socialitems_ext (socialitems_id, tenantId, direction) VALUES (?, ?, ?)";
    
    /**
     * Takes eleven parameters in the listed order, from the reply id through bccAddresses.
     */
    public static final String QRY_SCC_INSERT_INTERACTION_REPLY = "INSERT INTO socialitemsreplies (id,parentId,tenantId,profileId,replyTime,userId, replyText,title, toAddresses, ccAddresses, bccAddresses) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * The seven columns match, by name and order, the fields of OutboundEmailStatus, including its
     * userId.
     */
    public static final String QRY_SCC_INSERT_OUTBOUNDEMAILSTATUS = "INSERT INTO outboundemail_status (socialItemId,socialItemRepliesId,userId,creationTime,status,errorMessage,tenantId) VALUES(?, ?, ?, ?, ?, ?, ?)";

    
    /**
     * Keyed by the reply id, whereas the next statement updates the same columns keyed by the
     * social item id. Both bind status, errorMessage, the id and then tenantId.
     */
    public static final String QRY_SCC_UPDATE_OUTBOUNDEMAILSTATUS_REPLY = "UPDATE outboundemail_status set status=?, errorMessage=? where socialItemRepliesId = ? AND tenantId = ?";
    
    public static final String QRY_SCC_UPDATE_OUTBOUNDEMAILSTATUS_INTERACTION = "UPDATE outboundemail_status set status=?, errorMessage=? where socialItemId = ? AND tenantId = ?";
    
    /**
     * The LEFT JOIN means a social item with no matching socialitemsdata row still returns one
     * row, with replydata null, rather than no row.
     */
    public static final String QRY_GET_REPLY_DATA = "SELECT sidata.replydata FROM socialitems si LEFT JOIN socialitemsdata sidata ON si.socialItemId = sidata.socialitemId AND si.profileid=sidata.profileid WHERE si.id=? AND si.tenantId=?";
    
    //Notification queries
    public static final String QRY_SCC_INSERT_NOTIFICTIONS_STATUS = "INSERT INTO notifications_status (profileid, tenantid, sentTime, status, direction) VALUES(?, ?, ?, ?, ?)";
    
    /**
     * Only authors with deletionTime = 0 are matched, and limit 1 returns at most one contact even
     * if several authors share the email address.
     */
    public static final String QRY_SCC_SELECT_CONTACT_ID_BY_EMAIL = "SELECT c.five9Id FROM author a inner join contacts c on a.personId = c.personId AND a.tenantId = c.tenantId WHERE c.tenantId = ? AND a.deletionTime=0 AND a.email = ? limit 1";
    
 // Pending Binary File Uploads
    public static final String UPDATE_DISK_FILE_NAME_BY_UPLOAD_ID = "UPDATE file_uploads SET disk_file_name = ? WHERE upload_id = ?";

    /**
     * Six parameters; the tenant is recorded alongside the upload id and both file names.
     */
    public static final String QRY_INSERT_FILE_TO_FILE_UPLOADS = "INSERT INTO file_uploads  ("
            + "upload_id, tenant_id, orig_file_name, disk_file_name, file_size, upload_millisec)"
            + " VALUES (?, ?, ?, ?, ?,?)";

    /**
     * Looks up a single upload by its id alone, with no tenant condition.
     */
    public static final String QRY_GET_FILE_UPLOADS_BY_ID = "select orig_file_name, disk_file_name, file_size"
            + " from  file_uploads where upload_id = ?";

    
    //@formatter:on

}
