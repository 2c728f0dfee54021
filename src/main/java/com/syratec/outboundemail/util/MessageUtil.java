/*
 * Rewrites email HTML so that attachment URLs become "cid:" references, keeping the caller's
 * FileUploadInfo list in step. It also builds threading headers (In-Reply-To, References) and
 * moves attachment files into an interaction's directory. Both HTML methods parse the message with
 * Jsoup and look only at src values containing the attachment path. The compose variant may copy
 * attachments from another interaction through AttachmentService and SCCDataService, both looked
 * up from SccAppContextUtil. Headers come from the outbound email client when a domain and email
 * id are both given, otherwise from stored interaction reply data.
 */
package com.syratec.outboundemail.util;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.outboundemail.email.AttachmentService;
import com.syratec.outboundemail.email.svc.GenericOutboundEmailClientHandler;
import com.syratec.outboundemail.service.SCCDataService;
import com.syratec.services.email.api.models.FullEmail;
import com.syratec.text.common.FileUploadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageUtil {
     private static final Logger LOGGER = LoggerFactory.getLogger(MessageUtil.class);
    /**
     * Path prefix that marks a src as an internal attachment URL. The compose variant reads the
     * source interaction id as the segment right after it.
     */
    private static final String ATTCHMENT_URL = "/strsvcs/rs/svc/attachments/interactions/email/";

    private MessageUtil() {
    }

    /**
     * Mutates lvListOfAttachments by adding or updating inline entries, and returns the rewritten
     * HTML. If parsing or rewriting throws, it logs the error and returns the unchanged message.
     */
    public static String replaceHtmlSrcUrl(String message, List<FileUploadInfo> lvListOfAttachments, String lvInteractionId,
                                            long tenantId) {
        if (message == null) {
            return message;
        }

        Document doc = null;
        try {
            doc = Jsoup.parse(message);
            if (doc == null) {
                return message;
            }

            // The empty case-insensitive regex matches any value, so this selects every element
            // that has a src attribute, not only images.
            Elements images = doc.select("[src~=(?i)]");
            LOGGER.debug("input elements count: {}", images.size());
            //Find Src Urls
            for (Element image : images) {
                String lvSrc = image.attr("src");
                if ((lvSrc == null) || !(lvSrc.contains(ATTCHMENT_URL))) {
                    continue;
                }
                // Splits on the platform File.separator; where that is "/",
                // ".../email/I1/logo.png" gives "logo.png".
                String fileName = StringUtils.substringAfterLast(lvSrc, File.separator);
                LOGGER.trace("Found filename {}", fileName);
                // The last URL segment is compared, ignoring case, against each entry's upload id,
                // not its original file name.
                int index = getIndex(lvListOfAttachments, fileName);
                // Unknown segment: registers a new inline entry of size 0 stored as
                // interactionId/segment, which requires a non-null list.
                if (index == -1) {
                    FileUploadInfo fileInfo = new FileUploadInfo();
                    fileInfo.setOrigFileName(fileName);
                    fileInfo.setInline(true);
                    fileInfo.setFileSize(0L);
                    fileInfo.setDiskFileName(lvInteractionId + File.separator + fileName);
                    lvListOfAttachments.add(fileInfo);
                } else {
                    FileUploadInfo fileInfo = lvListOfAttachments.get(index);
                    // Known upload id: the cid is taken from the last segment of the stored disk
                    // file name instead of from the URL.
                    fileName = StringUtils.substringAfterLast(fileInfo.getDiskFileName(), File.separator);
                    fileInfo.setOrigFileName(fileName);
                    fileInfo.setInline(true);
                    lvListOfAttachments.set(index, fileInfo);
                }
                // Keeps only the text before the first dot, so "logo.png" gives "cid:logo" and
                // "a.b.png" gives "cid:a".
                image.attr("src", "cid:" + StringUtils.substringBefore(fileName, "."));
                LOGGER.debug("Found src [{}], replacing with [{}]", lvSrc, "cid:" + StringUtils.substringBefore(fileName, "."));
            }
            return doc.html();
        } catch (Exception e) {
            LOGGER.error("Exception occurred for ", e);
        }

        return message;
     
    }

    /**
     * Returns two strings. Index 0 is the parsed HTML with matched src values turned into cids.
     * Index 1 is the raw message text with copied attachment URLs and the source interaction id
     * rewritten. Both are null when message is null.
     */
    public static String[] replaceHtmlUrlForComposeEmail(String message, List<FileUploadInfo> lvListOfAttachments, String interactionId,
            long tenantId, String userId) {
        String[] result = new String[2];
        if (message == null) {
            return result;
        }
        Document doc = Jsoup.parse(message);
        String sourceInteractionId = null;
        if (doc != null) {
            Elements images = doc.select("[src~=(?i)]");
            LOGGER.debug("input elements count: {}", images.size());
            for (Element image : images) {
                String lvSrc = image.attr("src");
                if ((lvSrc == null) || !(lvSrc.contains(ATTCHMENT_URL))) {
                    continue;
                }
                String fileName = StringUtils.substringAfterLast(lvSrc, "/");
                LOGGER.debug("Found filename {}", fileName);
                // For ".../email/I1/a.png" this yields "I1". It is overwritten for each matching
                // element, so only the last one seen is replaced at the end.
                sourceInteractionId = StringUtils.substringBetween(lvSrc, ATTCHMENT_URL, "/");
                // Matches on original file name, ignoring case. An attachment already in the list
                // is reused without copying.
                int index = getIndexByFileName(lvListOfAttachments, fileName);
                FileUploadInfo fileInfo = null;
                // Otherwise both parts must be single path segments, so the relative copy path
                // sourceInteractionId/fileName always has exactly two segments.
                if (index > -1) {
                    fileInfo = lvListOfAttachments.get(index);
                } else if (fileName != null && sourceInteractionId != null && isPathSegment(fileName)
                        && isPathSegment(sourceInteractionId)) {
                    message = getUpdatedMessage(message, fileName, tenantId, sourceInteractionId, interactionId, lvSrc,
                            lvListOfAttachments);
                    // With a null list the new entry goes into a local list inside
                    // getUpdatedMessage and is lost, so fileInfo stays null and the src is left
                    // unchanged.
                    if (lvListOfAttachments != null && !lvListOfAttachments.isEmpty()) {
                        // getUpdatedMessage always appends one entry to a given list, so the last
                        // element is the copy just made.
                        fileInfo = lvListOfAttachments.get(lvListOfAttachments.size() - 1);
                    }
                }
                if (fileInfo != null && fileInfo.getOrigFileName() != null) {
                    String resultFileName = fileInfo.getOrigFileName();
                    LOGGER.debug("Found src [{}], replacing with [{}]", lvSrc,
                            "cid:" + StringUtils.substringBefore(resultFileName, "."));
                    image.attr("src", "cid:" + StringUtils.substringBefore(resultFileName, "."));
                }
            }
            // replaceAll treats sourceInteractionId as a regular expression and replaces each
            // occurrence in the raw text, not in doc.
            if (sourceInteractionId != null) {
                message = message.replaceAll(sourceInteractionId, interactionId);
            }
            result[0] = doc.html();
            result[1] = message;
            return result;
        }
        return result;
    }

    /**
     * Copies one attachment into interactionId's directory through AttachmentService and appends
     * the resulting FileUploadInfo to the list. It returns the message with references to the
     * source file rewritten.
     */
    private static String getUpdatedMessage(String message, String fileName, long tenantId,
            String sourceInteractionId, String interactionId, String lvSrc, List<FileUploadInfo> lvListOfAttachments) {
        AttachmentService attachmentService = SccAppContextUtil.getService(AttachmentService.class);
        FileUploadInfo fileInfo = new FileUploadInfo();
        // A dotted segment is treated as a file name under sourceInteractionId. Every literal copy
        // of the full src is replaced by ".../email/<interactionId>/attachment_by_id/<id>/<id>",
        // using the new upload id.
        if (fileName.contains(".")) {
            fileInfo = attachmentService.copyFileToInteractionDirectory(tenantId, interactionId,
                    sourceInteractionId + "/" + fileName);
            message = message.replace(lvSrc, ATTCHMENT_URL + interactionId + "/attachment_by_id/" + fileInfo.getUploadId()
                    + "/" + fileInfo.getUploadId());
        } else {
            // A segment without a dot is treated as an upload id. Only the first database hit is
            // copied, and every occurrence of the old id, read as a regex, becomes the new id.
            List<FileUploadInfo> fileUploadInfo = SccAppContextUtil
                    .getService(SCCDataService.class).getFileUploadsById(tenantId, fileName);
            if (fileUploadInfo != null && !fileUploadInfo.isEmpty()) {
                LOGGER.debug("Found the attachment in DB");
                fileInfo = attachmentService.copyFileToInteractionDirectory(tenantId, interactionId,
                        fileUploadInfo.get(0).getDiskFileName());
                message = message.replaceAll(fileName, fileInfo.getUploadId());
            }
        }
        // If nothing was found in the database, a blank FileUploadInfo is still appended and the
        // message is unchanged.
        if (lvListOfAttachments == null) {
            lvListOfAttachments = new ArrayList<>();
        }
        lvListOfAttachments.add(fileInfo);
        return message;
    }
    
    /**
     * Rejects "", ".", ".." and any name containing "/" or "\".
     */
    private static boolean isPathSegment(String name) {
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * Returns the position of the first entry whose non-blank upload id equals uploadId ignoring
     * case, or -1 for a null list, an empty list or no match.
     */
    private static int getIndex(List<FileUploadInfo> lvListOfAttachment, String uploadId) {
        if ((lvListOfAttachment == null) || (lvListOfAttachment.isEmpty())) {
            return -1;
        } else {
            int index = 0;
            for (FileUploadInfo fileUpload : lvListOfAttachment) {
                if (StringUtils.isNotBlank(fileUpload.getUploadId()) && fileUpload.getUploadId().equalsIgnoreCase(uploadId)) {
                    return index;
                }
                ++index;
            }
            return -1;
        }
    }

    /**
     * Same lookup as getIndex but on the original file name; blank names never match.
     */
    private static int getIndexByFileName(List<FileUploadInfo> lvListOfAttachment, String fileName) {
        if ((lvListOfAttachment == null) || (lvListOfAttachment.isEmpty())) {
            return -1;
        } else {
            int index = 0;
            for (FileUploadInfo fileInfo : lvListOfAttachment) {
                if (StringUtils.isNotBlank(fileInfo.getOrigFileName())
                        && fileInfo.getOrigFileName().equalsIgnoreCase(fileName)) {
                    return index;
                }
                ++index;
            }
            return -1;
        }
    }
    /**
     * Method to get threading headers for outgoing email correspondence to be
     * sent out of system. Following steps are taken to get email headers:
     * - get the email headers from GenericOutbound API service for previously received or send email item id
     * - get the email header from DB in case when domainId or inReplyToEmailId is not passed
     * 
     * @param tenantId
     * @param domainId
     * @param itemId
     * @param inReplyToEmailId - Outbound Email service item id that is being replied back to 
     * @return EmailHeader
     */
    public static Map<String, String> getEmailHeader(Long tenantId, String domainId, String itemId, 
    		String inReplyToEmailId) {
        // The remote lookup is used only when both ids are non-blank; otherwise the stored reply
        // data for itemId is read.
        if (!StringUtils.isAnyBlank(domainId, inReplyToEmailId)) {
        	return getEmailHeaders(domainId, inReplyToEmailId);
        }
        
        Map<String, String> result = new HashMap<>();

        String replyData = SccAppContextUtil
                .getService(SCCDataService.class).getInteractionReplyData(tenantId, itemId);

        if (replyData == null) {
            return result;
        }

        String references = null;
        String messageId = null;
        // Expects a JSON array of {key, value} objects. Only the first object keyed
        // "__OmniEmailHeaders__" is used, and its value is itself a JSON string of headers.
        if (!StringUtils.isEmpty(replyData)) {
            JSONArray array = new JSONArray(replyData);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = (JSONObject) array.get(i);
                String key =  (String) obj.get("key");
                if (!"__OmniEmailHeaders__".equals(key)) {
                   continue;
                }

                JSONObject emailHeaderObj =
                        new JSONObject((String) obj.get("value"));
                if (emailHeaderObj.has("References")) {
                    references = (String) emailHeaderObj.get("References");
                }

                if (emailHeaderObj.has("Message-ID")) {
                    messageId = (String) emailHeaderObj.get("Message-ID");
                }
                break;
            }

            // Without a Message-ID the map stays empty, even if References was stored.
            if (messageId != null) {
                result.put("In-Reply-To", messageId);
                if (references != null) {
                    // Folded line breaks are removed before the message id is appended: "<a>\r\n
                    // <b>" and "<c>" give "<a> <b> <c>".
                    references = references.replaceAll("(\r\n|\n|\r)", "");
                    references = references + " " + messageId;
                } else {
                    references = messageId;
                }

                result.put("References", references);
            }
        }
        LOGGER.debug("InReplyTo {} References {}", messageId, references);
        return result;
    }

 /**
  * Builds the same two headers from the retrieved email's meta headers, joining multi-valued
  * headers with spaces.
  */
 private static Map<String, String> getEmailHeaders(String domianId, String inReplyToEmailId) {
		Map<String, String> result = new HashMap<>();
		GenericOutboundEmailClientHandler client = SccAppContextUtil
				.getService(GenericOutboundEmailClientHandler.class);
		FullEmail email = client.retrieveEmail(domianId, inReplyToEmailId, true);
		if (email != null && email.getMeta() != null) {
			String messageId = "";
			String references = "";
			Map<String, List<String>> headers = email.getMeta().getHeaders();
			if (headers.containsKey("Message-ID")) {
				messageId = StringUtils.join(headers.get("Message-ID"), " ");
				result.put("In-Reply-To", messageId);
			}
			// Unlike the stored-data path, References is set only when the original email had a
			// References header. A blank one falls back to the message id, or to "" if Message-ID
			// was absent.
			if (headers.containsKey("References")) {
				references = StringUtils.join(headers.get("References"), " ");
				if (StringUtils.isNoneBlank(references)) {
					references = references + " " + messageId;
				}else {
					references = messageId;
				}
				result.put("References", references);
			}
		}
		return result;
 }
 
    /**
     * Moves the attachment files under the interaction directory and updates their disk file names
     *
     * @param pItemId
     * @param listOfAttachments
     * @param tenantId
     * @return the given list of attachments
     */
    public static List<FileUploadInfo> moveAttachmentFilesUnderInteractionDirectory(String pItemId, List<FileUploadInfo> listOfAttachments,
            Long tenantId) {
        // Updates each qualifying entry in place and returns the same list, which is null or empty
        // when no work is done.
        if ((listOfAttachments != null) && (!listOfAttachments.isEmpty())) {
            LOGGER.debug("attachments not empty - {}", listOfAttachments);

            AttachmentService attachmentService = SccAppContextUtil
                    .getService(AttachmentService.class);
            for (FileUploadInfo fileInfo : listOfAttachments) {
                // Null entries and entries missing an upload id or disk file name are skipped and
                // keep their current disk path.
                if ((fileInfo != null) && (!StringUtil.isBlank(fileInfo.getUploadId()))
                        && (!StringUtil.isBlank(fileInfo.getDiskFileName()))) {
                    String updatedDiskFileName = attachmentService.moveAttachmentToInteractionDirectory(tenantId, pItemId,
                            fileInfo.getUploadId(), fileInfo.getDiskFileName(), fileInfo.getOrigFileName());
                    // The service's returned path replaces the disk file name, so later reads of
                    // the entry point at the moved file.
                    fileInfo.setDiskFileName(updatedDiskFileName);
                }
            }
        }
        return listOfAttachments;
    }

}
