/*
 * Gives the outbound-email code its reads and writes against the SCC database: mail accounts,
 * interactions and their replies, outbound-email and notification status rows, contact ids, and
 * file-upload records. Each public method asks the injected access service for a DAO bound to one
 * tenant, choosing a read or write connection. It runs one query or update and closes the DAO
 * through try-with-resources, on success or on failure. No method rethrows; a failure is logged
 * and becomes null, false, an empty list or nothing, so callers must check the return value.
 */
package com.syratec.outboundemail.service;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.foundation.model.IdGenerator;
import com.syratec.foundation.performancelogger.PerformanceLogger;
import com.syratec.outboundemail.ProfileTimer;
import com.syratec.outboundemail.db.OutboundEmailSQL;
import com.syratec.outboundemail.db.model.NotificationsStatus;
import com.syratec.outboundemail.db.model.OutboundEmailStatus;
import com.syratec.outboundemail.email.MailAccountSendData;
import com.syratec.outboundemail.model.Interaction;
import com.syratec.outboundemail.model.InteractionReply;
import com.syratec.text.common.FileUploadInfo;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates this as a singleton service, so every caller shares the one injected access
 * service. The class holds no other mutable state, so its methods keep nothing between calls.
 */
@Service
@PerformanceLogger
public class SCCDataService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SCCDataService.class);

    /**
     * Injected by Spring before init runs; each method below reaches the database only through it.
     */
    @Autowired
    IDBAccessService dbAccessSvc;

    @PostConstruct
    public void init(){
        // The main DAO is opened for the unknown tenant and closed at once, so connection problems
        // show up at startup. A failure is only logged, so the bean is still created and later
        // calls will meet the same error.
        LOGGER.debug("Initializing SCCDataService...");
        // Opens and closes a connection to the main SCC DB
        try (F9JdbcDao ignored = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {
        } catch (final Exception e) {
            LOGGER.error("Error initializing SCCDataService", e);
        }
    }
    //=========START MAIL ACCOUNT=========
    public MailAccountSendData loadMailAccount(Long tenantId, Long profileId) {
        // The timer starts before the DAO is obtained, so the logged time includes connection
        // acquisition as well as the query.
        ProfileTimer profileTimer = new ProfileTimer();
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The mapper hands the caller's tenantId and profileId to the factory along with the
            // row. A null here means either an exception or no mapped row; the caller cannot tell
            // which.
            MailAccountSendData mailAccountSendData =
                    f9JdbcDao.queryForObject(
                            OutboundEmailSQL.QRY_LOAD_MAIL_ACCOUNT,
                            new Object[]{tenantId, profileId},
                            (resultSet, i) -> MailAccountSendData.create(
                                    tenantId, profileId, resultSet));
            // Elapsed time is logged only on success; the catch branch does not log timing.
            LOGGER.debug("ET:{}  Load MailAccount", profileTimer.getElapsedTime());
            return mailAccountSendData;

        } catch (Exception e) {
            LOGGER.error("Error getting mail account", e);
            return null;
        }
    }

    /**
     * Unlike loadMailAccount, it runs the by-profile query and passes 0L instead of tenantId to
     * the factory. The returned object therefore carries tenant 0, although the query itself still
     * filters on tenantId.
     */
    public MailAccountSendData loadMailAccountByProfileId(Long tenantId, Long profileId) {
        ProfileTimer profileTimer = new ProfileTimer();
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            MailAccountSendData mailAccountSendData =
                    f9JdbcDao.queryForObject(
                            OutboundEmailSQL.QRY_LOAD_MAIL_ACCOUNT_BY_PROFILEID,
                            new Object[]{tenantId, profileId},
                            (resultSet, i) -> MailAccountSendData.create(
                                    0L,
                                    profileId, resultSet));
            LOGGER.debug("ET:{}  Load MailAccount ", profileTimer.getElapsedTime());
            return mailAccountSendData;

        } catch (Exception e) {
            LOGGER.error("Error getting mail account", e);
            return null;
        }
    }
    //=========END MAIL ACCOUNT=========
    //=========SOCIAL ITEM REPLIES=========
    public boolean updateSCCWithQuery(Long tenantId, String query, Object... objects) {
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            f9JdbcDao.update(
                    query,
                    objects);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to update SCC DB", e);
            return false;
        }
    }
    //Get the social item data for a interactionId
    public Interaction loadInteractionById(Long tenantId, final String interactionId) {
        ProfileTimer profileTimer = new ProfileTimer();
        LOGGER.debug("Load socialItem data by interactionId [{}]", interactionId);

        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // The id in the result is the caller's argument, not a column. tenantId and profileId
            // come from the row, where a SQL NULL reads as 0 through getLong.
            Interaction item = f9JdbcDao.queryForObject(
                            OutboundEmailSQL.QRY_LOAD_SOCIALITEM_BY_ID,
                            new Object[]{interactionId, tenantId},
                            (resultSet, i) -> new Interaction(
                                    interactionId,
                                    resultSet.getLong("tenantId"),
                                    resultSet.getLong("profileId"),
                                    resultSet.getString("url"),
                                    resultSet.getString("title"),
                                    resultSet.getString("author"),
                                    resultSet.getString("pictureURL"),
                                    resultSet.getString("videoURL")));
            LOGGER.debug("ET:{}  Load Interaction ", profileTimer.getElapsedTime());
            return item;
        } catch (Exception e) {
            LOGGER.error("Failed to retrive the socialItem data", e);
            return null;
        }
    }

    /**
     * Inserts one reply row on the reply's tenant connection; true means the update ran without an
     * exception.
     */
    public boolean insertInteractionReply(InteractionReply interactionReply) {
        ProfileTimer profileTimer = new ProfileTimer();
        // Stored in whole epoch seconds: for example, 1700000000999 ms becomes 1700000000 after
        // integer division. Upload rows in addAttachmentToFileUpload store milliseconds instead.
        Long now = System.currentTimeMillis() / 1000;
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(interactionReply.getTenantId(), DBConnType.WRITE_CONN)) {
            // The arguments are bound positionally: id, parentId, tenantId, profileId, time, a
            // fixed user id of -3, then body, title and the three address lists. Reordering them
            // would silently store values in the wrong columns.
            f9JdbcDao.update(
                    OutboundEmailSQL.QRY_SCC_INSERT_INTERACTION_REPLY,
                interactionReply.getId(),
                interactionReply.getParentId(),
                interactionReply.getTenantId(),
                interactionReply.getProfileId(),
                now,
                -3L,//UserId
                interactionReply.getReplyData(),
                interactionReply.getTitle(),
                interactionReply.getToAddresses(),
                interactionReply.getCcAddresses(),
                interactionReply.getBccAddresses());
            LOGGER.debug("ET:{}  Insert Interaction Reply", profileTimer.getElapsedTime());
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to insert the socialItem reply", e);
            return false;
        }
    }
    //=========END SOCIAL ITEM REPLIES=========
    //=========OUTBOUND EMAIL STATUS=========
    public boolean insertOutboundEmailStatus(OutboundEmailStatus outboundemailStatus) {
        ProfileTimer profileTimer = new ProfileTimer();
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(outboundemailStatus.getTenantId(), DBConnType.WRITE_CONN)) {
            f9JdbcDao.update(
                OutboundEmailSQL.QRY_SCC_INSERT_OUTBOUNDEMAILSTATUS,
                outboundemailStatus.getSocialItemId(),
                outboundemailStatus.getSocialItemRepliesId(),
                outboundemailStatus.getUserId(),
                outboundemailStatus.getCreationTime(),
                outboundemailStatus.getStatus().toString(),
                outboundemailStatus.getErrorMessage(),
                outboundemailStatus.getTenantId());
            LOGGER.debug("ET:{}  Insert OutboundemailStatus", profileTimer.getElapsedTime());
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to insert the outboundemailStatus", e);
            return false;
        }
    }

    /**
     * Updates status and error message for the row matched by socialItemRepliesId and tenant. The
     * interaction variant below matches on socialItemId instead. Both report true even when no row
     * matched.
     */
    public boolean updateOutboundEmailStatusReply(OutboundEmailStatus outboundemailStatus) {
        ProfileTimer profileTimer = new ProfileTimer();

        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(outboundemailStatus.getTenantId(), DBConnType.WRITE_CONN)) {
            f9JdbcDao.update(
                OutboundEmailSQL.QRY_SCC_UPDATE_OUTBOUNDEMAILSTATUS_REPLY,
                outboundemailStatus.getStatus().toString(),
                outboundemailStatus.getErrorMessage(),
                outboundemailStatus.getSocialItemRepliesId(),
                outboundemailStatus.getTenantId());
            LOGGER.debug("ET:{}  Updated OutboundemailStatus", profileTimer.getElapsedTime());
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to update the outboundemailStatus", e);
            return false;
        }
    }

    /**
     * The same update keyed by the interaction id, so any status row tied to that interaction for
     * the tenant receives the new status and message.
     */
    public boolean updateOutboundEmailStatusInteraction(OutboundEmailStatus outboundemailStatus) {
        ProfileTimer profileTimer = new ProfileTimer();

        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(outboundemailStatus.getTenantId(), DBConnType.WRITE_CONN)) {
            f9JdbcDao.update(
                OutboundEmailSQL.QRY_SCC_UPDATE_OUTBOUNDEMAILSTATUS_INTERACTION,
                outboundemailStatus.getStatus().toString(),
                outboundemailStatus.getErrorMessage(),
                outboundemailStatus.getSocialItemId(),
                outboundemailStatus.getTenantId());
            LOGGER.debug("ET:{}  Updated OutboundemailStatus", profileTimer.getElapsedTime());
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to update the outboundemailStatus", e);
            return false;
        }
    }


    //=========END OUTBOUND EMAIL STATUS=========
    //=========START SOCIALITEMSDATA=========
    /**
     * Load reply data for SCC
     *
     * @param tenantId
     * @param interactionId
     *
     * @return String
     */
    public String getInteractionReplyData(Long tenantId, final String interactionId) {
        // Returns the first column of the single result as a string. Null comes back for an
        // exception or for no mapped value.
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return f9JdbcDao.queryForObject(
                    OutboundEmailSQL.QRY_GET_REPLY_DATA,
                            new Object[]{interactionId, tenantId},
                            (rs, i) -> rs.getString(1));
        } catch (Exception e) {
            LOGGER.error("Failed to insert the notifications status", e);
            return null;
        }
    }

    //=========END SOCIALITEMSDATA=========

    //=========START NOTIFICATIONS STATUS=========
    public boolean insertNotificationsStatus(NotificationsStatus notificationsStatus) {
        // Both the status and the mail account type are stored as their toString values. If either
        // is null, the resulting exception is caught and false is returned.
        ProfileTimer profileTimer = new ProfileTimer();
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(notificationsStatus.getTenantId(), DBConnType.WRITE_CONN)) {
            f9JdbcDao.update(
                    OutboundEmailSQL.QRY_SCC_INSERT_NOTIFICTIONS_STATUS,
                notificationsStatus.getProfileId(),
                notificationsStatus.getTenantId(),
                notificationsStatus.getSentTime(),
                notificationsStatus.getStatus().toString(),
                notificationsStatus.getMailAccountType().toString());
            LOGGER.debug("ET:{}  Insert notifications status", profileTimer.getElapsedTime());
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to insert the notifications status", e);
            return false;
        }
    }

    /**
     * Get VCC contact id by defined email. If there are multiple with same email, get only one (limit 1)
     *
     * @param tenantId
     * @param email
     *
     * @return String
     */
    public String getVCCContactIDByEmail(Long tenantId, final String email) {
        // Binding order is tenantId then email.
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            // Only authors with deletionTime 0 are matched. With several matches, limit 1 without
            // ORDER BY leaves which contact is returned unspecified. A SQL NULL id comes back as
            // null.
            return f9JdbcDao.queryForObject(
                    OutboundEmailSQL.QRY_SCC_SELECT_CONTACT_ID_BY_EMAIL,
                            new Object[]{tenantId, email},
                            (rs, i) -> rs.getString(1));
        } catch (Exception e) {
            LOGGER.error("Failed to insert the notifications status", e);
            return null;
        }
    }
    //=========END NOTIFICATIONS STATUS=========

    //=========START HANDLE FILE UPLOADS=========
    /**
     * Add to attachment table, and set values
     *
     * @param tenantId
     * @param orignalName
     * @param diskFileName
     * @param fileSize
     *
     * @return String
     */
    public String addAttachmentToFileUpload(Long tenantId, String orignalName, String diskFileName, long fileSize) {
        // The DAO is opened before the id is generated, so a connection failure returns null
        // before any id exists.
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            // The id is created here rather than by the database, so the caller gets it back
            // without a second query. If the insert fails, the generated id is discarded and null
            // is returned.
            String uploadId = IdGenerator.generate();
            f9JdbcDao.update(OutboundEmailSQL.QRY_INSERT_FILE_TO_FILE_UPLOADS,
                            uploadId,
                            tenantId,
                            orignalName,
                            diskFileName,
                            fileSize,
                            System.currentTimeMillis());
            return uploadId;
        } catch (Exception e) {
            LOGGER.error("Failed to insert to file uploads", e);
            return null;
        }
    }

    /**
     * Update the disk file name for the attachment
     *
     * @param tenantId
     * @param uploadId
     * @param diskFileName
     *
     */
    public void updateDiskFileName(Long tenantId, String uploadId, String diskFileName) {
        // Fails quietly: the method is void and only logs, so a caller cannot tell whether the
        // rename was stored. The update binds diskFileName before uploadId.
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
            f9JdbcDao.update(OutboundEmailSQL.UPDATE_DISK_FILE_NAME_BY_UPLOAD_ID, diskFileName, uploadId);
        } catch (Exception e) {
            LOGGER.error("Failed to update the file", e);
        }
    }

    /**
     * Get the attachment using the upload id
     *
     * @param tenantId
     * @param uploadId
     *
     * @return List<FileUploadInfo>
     */
    public List<FileUploadInfo> getFileUploadsById(Long tenantId, final String uploadId) {
        // The query is bound only to uploadId; tenantId serves only to pick the tenant's DAO.
        try (F9JdbcDao f9JdbcDao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
            return f9JdbcDao.query(
                    OutboundEmailSQL.QRY_GET_FILE_UPLOADS_BY_ID,
                    new Object[]{uploadId},
                    (rs, rowNum) -> {
                        // Only the original name, disk name and size are copied; other columns the
                        // query may return are ignored.
                        FileUploadInfo fileUploadInfo = new FileUploadInfo();
                        fileUploadInfo.setOrigFileName(rs.getString("orig_file_name"));
                        fileUploadInfo.setDiskFileName(rs.getString("disk_file_name"));
                        fileUploadInfo.setFileSize(rs.getLong("file_size"));
                        return fileUploadInfo;
                    });
        } catch (Exception e) {
            LOGGER.error("Failed to get the file by id", e);
            // A failure gives the same empty list as an id with no rows. The list is immutable, so
            // callers must not add to it.
            return Collections.emptyList();
        }
    }
}
