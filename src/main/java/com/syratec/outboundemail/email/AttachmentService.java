/*
 * Relocates uploaded email attachments from a tenant's attachment root, whose location comes from
 * the outboundemail ftp_path setting, into a per-interaction outbound folder. Both relocation
 * methods follow the same sequence: resolve the canonical root, create interactionId/outbound
 * under it, check that the source exists and resolves inside the root, pick a target name, check
 * that it resolves inside the target folder, then change the disk before the database. Moving
 * rewrites the existing upload record's disk file name, while copying registers a second upload
 * record for the new file. Failures are logged rather than thrown.
 */
package com.syratec.outboundemail.email;

import com.syratec.foundation.SccAppConfigService;
import com.syratec.outboundemail.service.SCCDataService;
import com.syratec.outboundemail.util.FileUtil;
import com.syratec.text.common.FileUploadInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttachmentService {

    private static final String ATTACHMENT_UL_PATH = "%s/tenants/%s/emailAttachments/";
    private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentService.class);

    @Autowired
    private SCCDataService dataService;

    @Autowired
    private SccAppConfigService configService;

    /*
        This method returns location of email attachment root folder
     */
    public String getEmailAttachmentsPath(long tenantId) {
        String ftpPath = configService.getAppSvcSetting("outboundemail").getString("ftp_path");
        // The root is formatted from the ftp root and the tenant id; for example ftp_path /data
        // and tenant 42 give /data/tenants/42/emailAttachments/.
        return String.format(ATTACHMENT_UL_PATH, ftpPath, tenantId);
    }

    /*
       This method moves attachment to interaction directory.
       If file was already there - it will do nothing.
       If "original file name" will be provided when we will try to find new name without conflicts.
       If attachment has been was moved - db  record will be updated accordingly
       In case of any error during the move - it will be logged and original filename (that resides in uploads) will
       be returned
     */
    public String moveAttachmentToInteractionDirectory(long tenantId, String interactionId, String uploadId, String diskFileName, String originalFileName) {
        // A null name is logged and handed back as null, so callers must be ready for a null
        // result.
        if (diskFileName == null) {
            LOGGER.error("Unable to get disk file name for tenant[{}], uploadId[{}]", tenantId, uploadId);
            return diskFileName;
        }
        // Stored disk names are relative to the attachments root, and a moved file is recorded as
        // interactionId/outbound/name, so a name starting with the interaction id counts as
        // already moved; this is a plain string prefix test.
        if (diskFileName.startsWith(interactionId)) {
            LOGGER.debug("Attachment is already under interaction directory, nothing to do");
            return diskFileName;
        }
        try {
            File attachmentsDirectory = new File(getEmailAttachmentsPath(tenantId)).getCanonicalFile();
            File targetDirectory = new File(attachmentsDirectory, interactionId + "/outbound");
            // The folder is created before the source is checked, so it can exist even when
            // nothing ends up moved into it.
            if (!targetDirectory.exists()) {
                boolean result = targetDirectory.mkdirs();
                if (!result) {
                    LOGGER.error("Unable to create target directory [{}]", targetDirectory);
                    return diskFileName;
                }
            }
            // Canonicalizing resolves .. segments and symbolic links, so the containment check
            // below tests where the file really lives, not how its name reads.
            File file = new File(attachmentsDirectory, diskFileName).getCanonicalFile();
            if (!file.exists()) {
                LOGGER.error("File [{}] does not exist for tenant[{}], uploadId[{}]", diskFileName, tenantId, uploadId);
                return diskFileName;
            }
            if (!FilenameUtils.directoryContains(attachmentsDirectory.getCanonicalPath(), file.getCanonicalPath())) {
                LOGGER.error("File [{}] resides outside of attachments directory", diskFileName);
                return diskFileName;
            }
            // A non-empty original name from the caller wins; otherwise the file keeps its current
            // on-disk name.
            String targetFileName = StringUtils.isNotEmpty(originalFileName) ? originalFileName : file.getName();
            File targetFile = FileUtil.generateFileWithUniqueName(new File(targetDirectory, targetFileName));
            // A supplied original name could contain path segments, so the final target is checked
            // against the interaction folder; canonical paths work here even though the target
            // does not exist yet.
            if (!FilenameUtils.directoryContains(targetDirectory.getCanonicalPath(), targetFile.getCanonicalPath())) {
                LOGGER.error("Target file [{}] is not inside interaction directory", targetFile);
                return diskFileName;
            }
            LOGGER.debug("File[{}] will be moved to new location [{}]", file, targetFile);
            // Without REPLACE_EXISTING, Files.move throws if the target already exists; that
            // IOException is caught below and the old name comes back with the record untouched.
            Files.move(file.toPath(), targetFile.toPath());
            LOGGER.debug("File has been moved successfully");
            // The name is made relative to the root, e.g.
            // .../emailAttachments/abc/outbound/report.pdf becomes abc/outbound/report.pdf, which
            // the prefix check above recognizes on a later call.
            diskFileName = attachmentsDirectory.toPath().relativize(targetFile.toPath()).toString();
            // The record is updated only after the move has returned, so a failed move leaves the
            // database unchanged.
            dataService.updateDiskFileName(tenantId, uploadId, diskFileName);
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return diskFileName;
    }


    /*
        This method copies file to interaction directory and adds new entry to file upload
        As a result of this we obtain 2 records in the upload each point to the different file on disk (in different
        locations), but duplicate filename
     */
    public FileUploadInfo copyFileToInteractionDirectory(long tenantId, String interactionId, String diskFileName) {
        // Returned as is from every failure path, so on failure the caller gets an instance with
        // no setter applied.
        FileUploadInfo fileInfo = new FileUploadInfo();
        try {
            File attachmentsDirectory = new File(getEmailAttachmentsPath(tenantId)).getCanonicalFile();
            File targetDirectory = new File(attachmentsDirectory, interactionId + "/outbound");
            if (!targetDirectory.exists()) {
                boolean result = targetDirectory.mkdirs();
                if (!result) {
                    LOGGER.error("Unable to create target directory [{}]", targetDirectory);
                    return fileInfo;
                }
            }
            File file = new File(attachmentsDirectory, diskFileName).getCanonicalFile();
            if (!file.exists()) {
                LOGGER.error("File [{}] does not exist for tenant[{}]", diskFileName, tenantId);
                return fileInfo;
            }
            if (!FilenameUtils.directoryContains(attachmentsDirectory.getCanonicalPath(), file.getCanonicalPath())) {
                LOGGER.error("File [{}] resides outside of attachments directory", diskFileName);
                return fileInfo;
            }
            // Unlike the move, the copy always starts from the source file's own name before the
            // unique-name helper is applied.
            String targetFileName = file.getName();
            File targetFile = FileUtil.generateFileWithUniqueName(new File(targetDirectory, targetFileName));
            if (!FilenameUtils.directoryContains(targetDirectory.getCanonicalPath(), targetFile.getCanonicalPath())) {
                LOGGER.error("Target file [{}] is not inside interaction directory", targetFile);
                return fileInfo;
            }
            LOGGER.debug("File[{}] will be moved to new location [{}]", file, targetFile);
            // Files.copy without options fails if the target exists; the IOException is logged and
            // the unfilled result is returned.
            Files.copy(file.toPath(), targetFile.toPath());
            LOGGER.debug("File has been copied successfully");
            // The new record gets the target's name, its root-relative path and its byte length,
            // read after the copy.
            String uploadId = dataService.addAttachmentToFileUpload(tenantId, targetFile.getName(),
                    attachmentsDirectory.toPath().relativize(targetFile.toPath()).toString(), targetFile.length());
            // A null upload id leaves the result unfilled, while the copied file stays on disk.
            if(uploadId != null) {
                LOGGER.debug("File details saved to DB successfully");
                fileInfo.setUploadId(uploadId);
                fileInfo.setFileSize(targetFile.length());
                fileInfo.setOrigFileName(targetFile.getName());
                fileInfo.setDiskFileName(attachmentsDirectory.toPath().relativize(targetFile.toPath()).toString());
                fileInfo.setInline(true);
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return fileInfo;
    }
}
