/*
 * Carries one outbound email from construction to sending: addresses, subject, body, custom
 * headers and attachments, plus mutable progress state that callers update. The attachment source
 * is chosen in the constructor: with an email id, the message and its attachment metadata come
 * from the cloud email client; otherwise the supplied file uploads are registered as NAS files
 * that start out not ready. Services come from the application context rather than injection,
 * because the class is built with new. Per-file readiness, the first check time, the retry count
 * and expiry are tracked here for callers that poll for attachments.
 */
package com.syratec.outboundemail.email;

import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.featuremanager.FeatureManager;
import com.syratec.outboundemail.controller.OutboundEmailSvcController;
import com.syratec.outboundemail.email.svc.GenericOutboundEmailClientHandler;
import com.syratec.outboundemail.model.Interaction;
import com.syratec.outboundemail.util.MessageUtil;
import com.syratec.services.email.api.models.Attachment;
import com.syratec.services.email.api.models.AttachmentInfo;
import com.syratec.services.email.api.models.Email;
import com.syratec.text.common.FileUploadInfo;
import com.syratec.text.common.OutboundEmailRequest;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailInfo {
    /**
     * Same root layout as AttachmentService: the ftp root, then the tenant id.
     */
    static final String ATTACHMENT_UL_PATH = "%s/tenants/%s/emailAttachments/";
    private static final String COEXISTENCE_FLAG = "de.r14-compatibility-temp";
    /**
     * Resolved once when the class is initialized and shared by all instances.
     */
    private static FeatureManager featureManager = SccAppContextUtil.getService(FeatureManager.class);
    @SuppressWarnings("squid:S1948")
    private GenericOutboundEmailClientHandler client = SccAppContextUtil.getService(GenericOutboundEmailClientHandler.class);
    private Email cloudEmail;
    public static final long EMAIL_EXPIRED_TIME = 1800000L;  // 30 min

    /**
     * Nothing in this class sets it to true; callers change it through setAttachmentReady.
     */
    private boolean bAttachmenReady = false;

    private Long tenantId;
    private String toAddresses;
    private String ccAddresses;
    private String fromAddress;
    private String subject;
    private String body;
    private String emailId;
    private EmailServerType useSSL;  // Apparently, this is really not ssl
    private String bccAddresses;

    private boolean bFileAccessException = false;
    private boolean bHasAttachmentsOnCloud = false;
    private boolean hasAttachmentOnNAS = false;
    /**
     * Starts true and changes only through setFilesPresentInStorage.
     */
    private boolean bFilesPresentInStorage = true;

    private String errMsg = null;
    private long lastTS;

    private String fromName;

    private boolean newEmail = false;
    private String itemId;  // item id - interaction id

    /**
     * Set only on the NAS path, so it stays null for cloud emails.
     */
    private Path fullPath = null;

    /**
     * Keyed by each upload's disk file name, not its original name; when a disk name repeats, the
     * last upload is kept.
     */
    private Map<String, FileUploadInfo> listOfFileUploads = new HashMap<>(); // <attachment file names, fileUploadInfo>
    /**
     * Also keyed by disk file name; every entry starts false, and only names registered here can
     * change state.
     */
    private Map<String, Boolean> fileReadyMap = new HashMap<>();  //<attachment file names, ready state> -- to accurately check for existence of outbound attachments on NAS
    /**
     * Keyed by Attachment.getId() and holds only the attachments the client resolved.
     */
    protected Map<String, Attachment> cloudAttachments = new HashMap<>();  //<attachment ids, file info> -- to accurately check for existence of outbound attachments on cloud

    /**
     * Replaced as a whole by addHeader during construction.
     */
    protected Map<String, String> headers = new HashMap<>(); // to store headers
    private final MailAccountSendData mailAcct;

    /**
     * -1 means no first timestamp has been recorded yet; hasEmailExpired measures from this value.
     */
    private long startedFileCheckTS = -1;
    private int retryCount = 0;
    /**
     * Overwritten in both constructors by the feature flag lookup for the account's domain id.
     */
    private boolean bCompatibilityEnabled = true;

    private static final Logger LOGGER =  LoggerFactory.getLogger(OutboundEmailSvcController.class);

    /**
     * cc and bcc are taken from the interaction's picture and video URL fields.
     */
    public EmailInfo(Interaction interaction, String emailId, String subject, String body, List<FileUploadInfo> fileUploads, MailAccountSendData mailAcct) {
        // Here the tenant comes from the interaction, and itemId is left unset, unlike in the
        // request constructor.
        tenantId = interaction.getTenantId();
        fromAddress = mailAcct.getReplyEmailAddress();
        toAddresses = interaction.getUrl();
        ccAddresses = interaction.getPictureURL();
        this.subject = subject;
        this.body = body;
        bccAddresses = interaction.getVideoURL();
        this.mailAcct = mailAcct;
        this.emailId = emailId;
        bCompatibilityEnabled = featureManager.isEnabled(COEXISTENCE_FLAG, mailAcct.getDomainId(), true);
        // A non-empty email id selects the cloud path and otherwise the upload list is used, so
        // only one attachment source is initialized.
        if (StringUtils.isNotEmpty(emailId)) {
            cloudEmail = client.retrieveEmail(Long.toString(mailAcct.getDomainId()), emailId, false);
            initCloudAttachments();
        } else {
            // The NAS flag must be set first, because initNASAttachments registers files only when
            // it is true.
            setHasAttachmentOnNAS(fileUploads);
            initNASAttachments(fileUploads);
        }
        // Headers use the interaction's own id and no in-reply-to id.
        addHeader(tenantId, Long.toString(mailAcct.getDomainId()), interaction.getId(), null);
    }

    public EmailInfo(OutboundEmailRequest item, MailAccountSendData mailAcct) {
        // Here the tenant comes from the mail account rather than from the request.
        tenantId = mailAcct.getTenantId();
        fromAddress = mailAcct.getReplyEmailAddress();
        toAddresses = item.getToAddresses();
        ccAddresses = item.getCcAddresses();
        bccAddresses = item.getBccAddresses();
        subject = item.getSubject();
        itemId = item.getInteractionId();
        this.mailAcct = mailAcct;
        this.emailId = item.getEmailId();
        body = item.getBody();
        bCompatibilityEnabled = featureManager.isEnabled(COEXISTENCE_FLAG, mailAcct.getDomainId(), true);
        if (StringUtils.isNotEmpty(emailId)) {
            cloudEmail = client.retrieveEmail(Long.toString(mailAcct.getDomainId()), emailId, false);
            initCloudAttachments();
        } else {
            setHasAttachmentOnNAS(item.getFileUploads());
            initNASAttachments(item.getFileUploads());
        }
        // Unlike the interaction constructor, this passes the request's in-reply-to id into the
        // headers.
        addHeader(tenantId, Long.toString(mailAcct.getDomainId()), itemId, item.getInReplyToEmailId());
    }

    private void initCloudAttachments() {
        // Each listed attachment is fetched one by one; those the client returns null for are
        // skipped, so the flag is true only when at least one resolved, and attachments that share
        // an id keep the last one fetched.
        if (cloudEmail.getAttachments() != null){
            Attachment att;
            for(AttachmentInfo attInfo: cloudEmail.getAttachments()) {
                att = client.getAttachmentInfo(Long.toString(mailAcct.getDomainId()), cloudEmail.getId(), attInfo.getId());
                if(att == null)
                    continue;
                cloudAttachments.put(att.getId(), att);
            }
            bHasAttachmentsOnCloud = !cloudAttachments.isEmpty();
        } else {
            bHasAttachmentsOnCloud = false;
        }
    }

    public File downloadAttachment(String attachmentId, String filePath){
        // Uses the email id given at construction and the account's domain id as a string; the
        // destination path is passed straight to the client.
        return client.downloadAttachmentFromCloud(Long.toString(mailAcct.getDomainId()), emailId, attachmentId, filePath);
    }

    private void initNASAttachments(List<FileUploadInfo> fileUploads) {
        final Long currentTenantId = getTenantId();
        String ftpPath = SccAppContextUtil
                .getService(SccAppConfigService.class).getAppSvcSetting("outboundemail")
                .getString("ftp_path");
        String path = String.format(ATTACHMENT_UL_PATH, ftpPath, currentTenantId);
        // Computed even when there are no uploads; normalize removes . and .. segments before the
        // path is made absolute, e.g. ftp root data/./ftp and tenant 7 give
        // working-dir/data/ftp/tenants/7/emailAttachments.
        fullPath = Paths.get(path).normalize().toAbsolutePath();

        // The flag is false for a null or empty list, which keeps the loop from running over null.
        if (hasAttachmentOnNAS()) {
            for (FileUploadInfo fileInfo : fileUploads) {
                try {
                    listOfFileUploads.put(fileInfo.getDiskFileName(), fileInfo);
                    fileReadyMap.put(fileInfo.getDiskFileName(), false);
                } catch (JSONException e) {
                    LOGGER.error("Unexpected error", e);
                }
            }
        }
    }

    private void addHeader(Long tenantId, String domainId, String interactionId, String inReplyToEmailId) {
        headers = MessageUtil.getEmailHeader(tenantId, domainId, interactionId, inReplyToEmailId);
    }

    public Long getTenantId() {
        return tenantId;
    }

    @SuppressWarnings("unused")
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getToAddresses() {
        return toAddresses;
    }

    public void setToAddresses(String toAddresses) {
        this.toAddresses = toAddresses;
    }

    public String getCcAddresses() {
        return ccAddresses;
    }

    public void setCcAddresses(String ccAddresses) {
        this.ccAddresses = ccAddresses;
    }

    public void setFromName(String name) {
        this.fromName = name;
    }

    public String getFromName() {
        return this.fromName;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getSubject() {
        return subject;
    }

    @SuppressWarnings("unused")
    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    @SuppressWarnings("unused")
    public void setBody(String body) {
        this.body = body;
    }


    public Map<String, FileUploadInfo> getListOfFileUploads() {
        return listOfFileUploads;
    }

    public EmailServerType getUseSSL() {
        return useSSL;
    }

    public void setUseSSL(EmailServerType useSSL) {
        this.useSSL = useSSL;
    }

    public String getBccAddresses() {
        return bccAddresses;
    }

    @SuppressWarnings("unused")
    public void setBccAddresses(String bccAddresses) {
        this.bccAddresses = bccAddresses;
    }

    public boolean hasAttachmentOnNAS() {
        return hasAttachmentOnNAS;
    }

    public void setHasAttachmentOnNAS(List<FileUploadInfo> fileUploads) {
        this.hasAttachmentOnNAS = !(fileUploads == null || fileUploads.isEmpty());
    }

    public Path getFtpFullPath() {
        return fullPath;
    }

    public boolean isAttachmentReady() {
        return bAttachmenReady;
    }

    public void setAttachmentReady(boolean bReady) {
        bAttachmenReady = bReady;
    }

    public void setFileState(String fileName, boolean ready) {
        if(fileReadyMap == null)
            return;

        // Names not registered at construction are ignored, so this cannot add new files.
        if (fileReadyMap.containsKey(fileName)) {
            fileReadyMap.put(fileName, ready);
        }
    }

    public boolean getFileState(String fileName) {
        if(fileReadyMap == null)
            return false;

        // Unknown names report false, the same as a registered file that is not ready yet.
        if (fileReadyMap.containsKey(fileName)) {
            return fileReadyMap.get(fileName);
        }
        return false;
    }


    public boolean hasFileAccessException() {
        return bFileAccessException;
    }

    @SuppressWarnings("unused")
    public void setFileAccesException(boolean bFlag) {
        bFileAccessException = bFlag;
    }

    public void setExceptionMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getExceptionMsg() {
        return errMsg;
    }

    public long getLastTS() {
        return lastTS;
    }

    public MailAccountSendData getMailAccountSendData() {
        return mailAcct;
    }

    public Map<String, Attachment> getCloudAttachments() {
        return cloudAttachments;
    }

    public void setLastTS(long ts) {
        // Only the first call with a positive timestamp fixes the start, and later calls just
        // update lastTS; a zero or negative value is stored but still counts as unset.
        if(startedFileCheckTS <= 0)
            startedFileCheckTS = ts;
        lastTS = ts;
    }



    public String getLogString() {
        // Contains only the server type, the new-email flag and the mail account; addresses,
        // subject and body are not included.
        return (String.format(
                "useSSL[%s] newEmail[%s] mailAcct %s",
                useSSL,
                isNewEmail(), mailAcct));
    }

    public String getShortLogString() {
        return (String.format(
                "newEmail[%s] mailAcct %s",
                isNewEmail(), mailAcct));
    }

    /*
     * Validate method to ensure we have a minimum of data needed
     * to be able to send the email.
     */
    public boolean validate() {
        // The mail account must pass its own validation first; after that only the to address is
        // required, and cc, bcc, subject and body may be empty.
        if (!mailAcct.validate())
            return false;

        // We must have a 'to' address, otherwise it's an issue.
        return !isEmpty(toAddresses);
    }

    public boolean hasEmailExpired() {
        // Until a timestamp has been recorded, the email never expires.
        if(startedFileCheckTS <= 0)
            return false;

        long ts = System.currentTimeMillis();
        // Example: a start of 1,000,000 ms expires once the clock passes 2,800,000 ms; the
        // comparison is strict, so exactly 2,800,000 has not expired yet.
        return (ts > startedFileCheckTS + EMAIL_EXPIRED_TIME);
    }

    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public boolean isNewEmail() {
        return newEmail;
    }

    public void setNewEmail(boolean newEmail) {
        this.newEmail = newEmail;
    }


    @SuppressWarnings("unused")
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getCloudEmailContent(String contentType) {
        // Fetched from the client on each call with the email id from construction; nothing is
        // cached here.
        return client.getEmailContent(Long.toString(mailAcct.getDomainId()), emailId, contentType);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public boolean isCompatibilityEnabled(){
        return bCompatibilityEnabled;
    }

    public void setCompatibilityEnabled( boolean bCompatibilityEnabled){
        this.bCompatibilityEnabled = bCompatibilityEnabled;
    }

    public boolean hasAttachmentsOnCloud() {
        return bHasAttachmentsOnCloud;
    }

    public void setHasAttachmentsOnCloud(boolean bHasAttachmentsOnCloud) {
        this.bHasAttachmentsOnCloud = bHasAttachmentsOnCloud;
    }

    public boolean areFilesPresentInStorage() {
        return bFilesPresentInStorage;
    }

    public void setFilesPresentInStorage(boolean bFilesPresentInStorage) {
        this.bFilesPresentInStorage = bFilesPresentInStorage;
    }

    public String getEmailId() {
        return emailId;
    }

    public Email getCloudEmail() {
        return cloudEmail;
    }
}
