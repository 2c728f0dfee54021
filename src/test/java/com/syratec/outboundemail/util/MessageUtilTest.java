/*
 * Checks how MessageUtil rewrites attachment URLs in outgoing HTML and builds threading headers.
 * URLs under ATTACHMENTS_URL are matched to FileUploadInfo entries by upload id or by file name.
 * They become cid: references named after the disk file without its extension, and the upload list
 * is updated in place. Other URLs pass through unchanged. Threading headers come either from a
 * stored email's JSON or from an interaction's reply data.
 */
package com.syratec.outboundemail.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.syratec.outboundemail.ServiceTestSupport;
import com.syratec.text.common.FileUploadInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MessageUtilTest extends ServiceTestSupport {

    @Test
    void replySourcesOfKnownUploadsBecomeCidsOfTheirDiskNamesAndUnknownOnesBecomeInlineEntries() {
        FileUploadInfo known = new FileUploadInfo("i1/outbound/chart.png");
        known.setUploadId("u1");
        known.setOrigFileName("original-name.png");
        List<FileUploadInfo> uploads = new ArrayList<>(List.of(known));

        // Trace of the three images. The first src names upload u1, so it gets cid:chart from
        // i1/outbound/chart.png, and that upload is renamed chart.png and marked inline. The path
        // i1/other.gif matches no upload, so it is appended as a new inline entry with cid:other.
        // The CDN URL lies outside ATTACHMENTS_URL and is kept as it is.
        String html = MessageUtil.replaceHtmlSrcUrl("<img src=\"" + ATTACHMENTS_URL + "i1/attachment_by_id/u1/u1\">"
                + "<img src=\"" + ATTACHMENTS_URL + "i1/other.gif\"><img src=\"https://cdn.example/x.png\">", uploads,
                "i1", TENANT);

        assertThat(html).contains("src=\"cid:chart\"", "src=\"cid:other\"", "src=\"https://cdn.example/x.png\"");
        assertThat(known.getOrigFileName()).isEqualTo("chart.png");
        assertThat(known.isInline()).isTrue();
        assertThat(uploads).hasSize(2);
        assertThat(uploads.get(1).getDiskFileName()).isEqualTo("i1/other.gif");
        assertThat(uploads.get(1).isInline()).isTrue();
    }

    @Test
    void composeSourcesMatchUploadsByNameOrCopyAnUploadFoundById() throws Exception {
        String source = id();
        String target = id();
        // The scan exists only on disk under the source interaction and is reached by its upload
        // id. The logo is already in the list and is matched by its name.
        String uploadId = upload(source + "/scan.pdf", "scan.pdf", "scan").getString("uploadId");
        FileUploadInfo attached = new FileUploadInfo("x/logo.png");
        attached.setOrigFileName("logo.png");
        List<FileUploadInfo> uploads = new ArrayList<>(List.of(attached));

        // The links to the scan copy it to <target>/outbound/scan.pdf and append the copy to the
        // list. result[0] holds the cid form of the HTML. result[1] keeps URLs, but each one now
        // points at the target's attachment_by_id URL for the copy's new upload id.
        String[] result = MessageUtil.replaceHtmlUrlForComposeEmail("<img src=\"" + ATTACHMENTS_URL + source
                + "/logo.png\"><a href=\"" + ATTACHMENTS_URL + source + "/attachment_by_id/" + uploadId + "\">"
                + "<img src=\"" + ATTACHMENTS_URL + source + "/attachment_by_id/" + uploadId + "\"></a>", uploads,
                target, TENANT, "");

        FileUploadInfo copy = uploads.get(1);
        assertThat(attachments().resolve(copy.getDiskFileName())).hasContent("scan");
        assertThat(copy.getDiskFileName()).isEqualTo(target + "/outbound/scan.pdf");
        assertThat(result[0]).contains("src=\"cid:logo\"", "src=\"cid:scan\"");
        assertThat(result[1]).doesNotContain(source, uploadId)
                .contains(ATTACHMENTS_URL + target + "/attachment_by_id/" + copy.getUploadId());

        // A null upload list is accepted, and a source URL that names the file is still rewritten
        // to an attachment_by_id URL under the target.
        String[] withoutList = MessageUtil.replaceHtmlUrlForComposeEmail("<img src=\"" + ATTACHMENTS_URL + source
                + "/scan.pdf\">", null, target, TENANT, "");
        assertThat(withoutList[1]).contains(ATTACHMENTS_URL + target + "/attachment_by_id/");
    }

    @Test
    void threadingHeadersComeFromTheCloudEmailOrFromTheInteractionsReplyData() throws Exception {
        String emailId = id();
        Path stored = Path.of(emailStore, "100", emailId);
        Files.createDirectories(stored);
        // The stored headers are JSON arrays. The Message-ID becomes In-Reply-To and is also
        // appended to the References, all joined by single spaces.
        Files.writeString(stored.resolve("email.json"), new JSONObject().put("id", emailId).put("meta",
                new JSONObject().put("headers", new JSONObject().put("Message-ID", new JSONArray().put("<c2@example.com>"))
                        .put("References", new JSONArray().put("<c0@example.com>").put("<c1@example.com>")))).toString());
        assertThat(MessageUtil.getEmailHeader(TENANT, "100", "unused", emailId)).containsExactlyInAnyOrderEntriesOf(
                Map.of("In-Reply-To", "<c2@example.com>", "References", "<c0@example.com> <c1@example.com> <c2@example.com>"));

        long profileId = smtpAccount();
        String withoutMessageId = interaction(profileId, "a@example.com", "", "", "t");
        // Reply data without a Message-ID yields no headers at all, even though References is
        // present.
        replyHeaders(withoutMessageId, new JSONObject().put("References", "<r0@example.com>"));
        assertThat(MessageUtil.getEmailHeader(TENANT, "100", withoutMessageId, null)).isEmpty();
        String folded = interaction(profileId, "a@example.com", "", "", "t");
        // A References value folded with CRLF and a space is unfolded to a single space before the
        // Message-ID is appended.
        replyHeaders(folded, new JSONObject().put("Message-ID", "<m@example.com>")
                .put("References", "<a@example.com>\r\n <b@example.com>"));
        assertThat(MessageUtil.getEmailHeader(TENANT, "100", folded, null))
                .containsEntry("References", "<a@example.com> <b@example.com> <m@example.com>");
    }
}
