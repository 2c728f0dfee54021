/*
 * Abstract base for delivering one outbound email through a mail account, holding the send back
 * until its attachments are ready. send checks that the EmailInfo validates, then
 * getAttachmentsStatus checks NAS or cloud attachments. Mails that are not ready yet go back on
 * the retry queue and report true, file access errors stop the send with false, and otherwise the
 * subclass's sendImpl does the delivery. isFileReadyOnNAS writes per-file state and error flags
 * onto the EmailInfo, and later checks read them. Subclasses use the temp cloud directory helpers
 * and getFilePath, which keeps attachment paths inside the FTP folder.
 */
package com.syratec.outboundemail.email;

import com.syratec.foundation.SccAppConfigService;
import com.syratec.foundation.SccAppContextUtil;
import com.syratec.outboundemail.exception.MessagingException;
import com.syratec.outboundemail.model.FileStatus;
import com.syratec.outboundemail.service.OESServiceHelper;
import com.syratec.services.email.api.models.Attachment;
import com.syratec.text.common.FileUploadInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;

public abstract class EmailSender {
    final EmailInfo emailInfo;
    final MailAccountSendData mailAccount;

    private static final String OUTBOUND_TEMP_DIRECTORY = "/outbound/temp";
    /**
     * Set only by createTempCloudDirectory; it stays null until then, and clearTempCloudDirectory
     * checks for that.
     */
    protected Path tempCloudDir;

    /**
     * READY lets the send proceed, EXCEPTION ends it with false, and RETRY re-queues the email and
     * reports true.
     */
    enum AttachmentStatus {
        READY, EXCEPTION, RETRY
    }

    private static final String UNABLE_TO_CREATE_TEMP_DIR = "Failed to create temporary directory for cloud attachments";
    protected static final String CHAT_ICON_FILE = "/template/paperclip.png";

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailSender.class);

    /**
     * Looked up while the sender is being built, so the application context must already be
     * available at that point.
     */
    private SccAppConfigService configService = SccAppContextUtil.getService(SccAppConfigService.class);

    EmailSender(EmailInfo emailInfo, MailAccountSendData mailAccount) {
        this.emailInfo = emailInfo;
        this.mailAccount = mailAccount;
    }

    /**
     * A true result does not always mean the email was delivered: it is also returned when the
     * email was re-queued to wait for attachments.
     */
    public boolean send() throws MessagingException {
        if (!isValid()) {
            return false;
        }

        // Make sure that attachment is ready.
        AttachmentStatus attachmentStatus = getAttachmentsStatus();
        if (attachmentStatus == AttachmentStatus.EXCEPTION) {
            // This already logged when the email and status set.
            LOGGER.debug("attachment access exception: {}", emailInfo.getExceptionMsg());
            return false;
        }
        if (attachmentStatus == AttachmentStatus.RETRY) {
            LOGGER.debug("Waiting for attachments to be fully uploaded for email sent to: {}", emailInfo.getLogString());
            return true;
        }
        // Safe to send email
        LOGGER.debug("SENDING EMAIL: {}", emailInfo.getShortLogString());
        return sendImpl();
    }

    /**
     * Determine if email attachments are ready to be sent.
     * 
     * @return the attachment status
     * @throws MessagingException
     */
    private AttachmentStatus getAttachmentsStatus() throws MessagingException {
        if (!emailInfo.hasAttachmentOnNAS()) {
            return AttachmentStatus.READY;
        }

        if (!emailInfo.isAttachmentReady() && !isFileReady(emailInfo)) {
            LOGGER.debug("Attachment not ready for {} retry again", emailInfo.getLogString());
            // This flag is set by isFileReadyOnNAS on an IOException. When it is set, the email is
            // not queued again.
            if (emailInfo.hasFileAccessException()) {
                return AttachmentStatus.EXCEPTION;
            }

            retryLater();
            return AttachmentStatus.RETRY;
        }
        emailInfo.setAttachmentReady(true);
        return AttachmentStatus.READY;
    }

    protected void retryLater() {
        // Each deferral raises the retry count before the email is handed back to
        // OESServiceHelper.
        emailInfo.setRetryCount(emailInfo.getRetryCount() + 1);
        LOGGER.debug("Incrementing email retry count to {} for {} ", emailInfo.getRetryCount(), emailInfo.getLogString());
        OESServiceHelper.addEmailForRetry(emailInfo);
    }

    private boolean isValid() {
        if (emailInfo == null) {
            return false;
        }
        if (!emailInfo.validate()) {
            LOGGER.debug("SENDING EMAIL: Invalid configuration, unable to send email for {} ", emailInfo.getLogString());
            return false;
        }

        return true;
    }

    /**
     * Implementation of specific Mail Server
     * 
     * @return success of email
     * @throws MessagingException
     */
    abstract boolean sendImpl() throws MessagingException;

    /**
     * Helper method to get the correct type of email sender.
     * 
     * @param emailInfo
     * @return boolean
     * @throws MessagingException
     */
    public static boolean sendEmail(EmailInfo emailInfo) throws MessagingException {
        // The account object picks the concrete sender; an Exchange account, for example, builds
        // an IDSEmailSender.
        MailAccountSendData mailAccount = emailInfo.getMailAccountSendData();
        return mailAccount.send(emailInfo);
    }

    /**
     * Determine if file(s) attachments are ready for the email specified. All file attachments are
     * checked to see if they are available.
     * 
     * @param emailInfo
     * @return boolean
     */
    public static boolean isFileReady(EmailInfo emailInfo) {
        if (!emailInfo.hasAttachmentOnNAS()) {
            return true;
        }
        // The NAS is checked only when compatibility is enabled. If compatibility is off, or the
        // NAS check fails, the cloud attachment statuses decide the result.
        return (emailInfo.isCompatibilityEnabled() && isFileReadyOnNAS(emailInfo)) || isFileReadyOnCloud(emailInfo);
    }

    private static boolean isFileReadyOnCloud(EmailInfo emailInfo) {
        Map<String, Attachment> cloudAttachments = emailInfo.getCloudAttachments();
        for (Attachment att : cloudAttachments.values()) {
            // An attachment with a null status counts as ready; only a non-null status other than
            // AVAILABLE blocks the send. An empty map gives true.
            if (att.getStatus() != null && !att.getStatus().equals(FileStatus.AVAILABLE.toString())) {
                return false;
            }
        }
        return true;
    }

    public boolean createTempCloudDirectory() {
        try {
            // Example: ftp_path "/data", tenant 42 and interaction abc give
            // "/data/tenants/42/emailAttachments/abc/outbound/temp".
            tempCloudDir = Paths.get(getEmailAttachmentsPath(mailAccount.getTenantId(), emailInfo.getItemId()),
                    OUTBOUND_TEMP_DIRECTORY).normalize().toAbsolutePath();
            // createDirectories also creates any missing parent folders; any failure is logged and
            // reported as false.
            if (!Files.exists(tempCloudDir)) {
                Files.createDirectories(tempCloudDir);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error(UNABLE_TO_CREATE_TEMP_DIR, e);
            return false;
        }
    }

    public void clearTempCloudDirectory() {
        try {
            if (tempCloudDir != null) {
                // Removes the folder and everything in it; errors are logged, not thrown, so
                // cleanup never interrupts the caller.
                FileUtils.deleteDirectory(tempCloudDir.toFile());
            }
        } catch (Exception e) {
            LOGGER.error("Unable to clear directory {}", tempCloudDir, e);
        }
    }

    private String getEmailAttachmentsPath(long tenantId, String interactionId) {
        // The ftp_path setting of the outboundemail service is read again on every call.
        String ftpPath = configService.getAppSvcSetting("outboundemail").getString("ftp_path");
        // Example: ftp_path "/data" with tenant 42 and interaction abc yields "/data/tenants/42/emailAttachments/abc".
        return String.format("%s/tenants/%s/emailAttachments/%s", ftpPath, tenantId, interactionId);

    }

    private static boolean isFileReadyOnNAS(EmailInfo emailInfo) {
        String ftpPath = emailInfo.getFtpFullPath().toString();

        Map<String, FileUploadInfo> attachments = emailInfo.getListOfFileUploads();
        for (FileUploadInfo fileInfo : attachments.values()) {
            String fileName = fileInfo.getDiskFileName();
            // The path is built by joining strings, not resolved against a Path, and is not
            // checked for escaping the folder the way getFilePath does.
            String filePath = ftpPath + "/" + fileName;
            // Icon is loaded from within the warjar file, therefore we are always ready to send it.
            if (fileInfo.isChatTranscriptIcon()) {
                continue;
            }
            // if file is available ignore it.
            if (emailInfo.getFileState(fileName)) {
                continue;

            }
            // check whether the file is available or not.
            try {
                long fileSize = Files.size(Paths.get(filePath));

                // even for empty files, below settings to true.
                if (fileSize >= 0) {
                    emailInfo.setFileState(fileName, true);
                } else {
                    // set the last timestamp to avoid sending email immediately.
                    emailInfo.setLastTS(System.currentTimeMillis());
                    return false;
                }
            } catch (NoSuchFileException nsfEx) {
                // A missing file clears filesPresentInStorage, and the loop goes on; it does not
                // block readiness, so the method can still return true.
                LOGGER.warn("File not found, name:{}", fileName, nsfEx);
                emailInfo.setFilesPresentInStorage(false);
                // do not retry as the file itself is missing.
            } catch (IOException ex) {
                String errMsg = String.format("Exception in retrieving filesize info for %s file[%s]", emailInfo.getLogString(),
                        fileName);
                LOGGER.error(errMsg, ex);
                // These flags are what getAttachmentsStatus turns into EXCEPTION, which stops the
                // email without retrying.
                emailInfo.setFileAccesException(true);
                emailInfo.setExceptionMsg(errMsg);
                // InvalidPath or IOException in retrieving file size info.
                return false;
            }
        }
        return true;
    }

    /**
     * @return the mailAccount
     */
    public MailAccountSendData getMailAccount() {
        return mailAccount;
    }

    public EmailInfo getEmailInfo() {
        return emailInfo;
    }

    /**
     * Without an emailId the stored body is used. With one, the cloud content for the first listed
     * content type is used, or an empty string when no type is listed.
     */
    public String getEmailBody() {
        if (StringUtils.isEmpty(emailInfo.getEmailId())) {
            return emailInfo.getBody();
        }
        List<String> contentTypes = emailInfo.getCloudEmail().getContentTypes();
        if(contentTypes !=null && !contentTypes.isEmpty()) {
            return emailInfo.getCloudEmailContent(contentTypes.get(0));
        }
        else {
            LOGGER.warn("Email body content type is not defined for this email, can not include email body for emailId {}",
                    emailInfo.getCloudEmail().getId());
            return "";
        }
    }

    /**
     * A null result means the attachment is left out: either it has no disk file name or its
     * resolved path falls outside the FTP folder.
     */
    protected Path getFilePath(FileUploadInfo fileUpload) throws BeansException, IOException {
        Path attachmentPath = null;
        if (StringUtils.isEmpty(fileUpload.getDiskFileName())) {
            LOGGER.warn("File {} no longer exists on NAS, will not be included in email", fileUpload.getOrigFileName());
            return attachmentPath;
        }
        if (fileUpload.isChatTranscriptIcon()) {
            // The chat icon comes from ChatTranscriptService, not from the NAS folder.
            attachmentPath = SccAppContextUtil.getService(ChatTranscriptService.class).getAttachmentIcons().toPath();
            return attachmentPath;
        } 
        
        if (StringUtils.isNotEmpty(fileUpload.getDiskFileName())) {
            // Example: an FTP path of /data/x with disk name ../y/f normalizes to /data/y/f, fails
            // the startsWith check below, and null is returned.
            attachmentPath = emailInfo.getFtpFullPath().resolve(fileUpload.getDiskFileName()).normalize().toAbsolutePath();
           
            if (!attachmentPath.startsWith(emailInfo.getFtpFullPath())) {
                // ensure that file we construct is relative to expected path.
                // basically we cannot go outside of folder where file is expected.
                LOGGER.error("Attachment file path [{}] is outside of the expected file path [{}], ignoring attachment", attachmentPath,
                        emailInfo.getFtpFullPath());
                return null;
            }
        }        
        return attachmentPath;
    }
}
