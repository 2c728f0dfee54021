package com.syratec.outboundemail.email;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class ChatTranscriptService {

    private static final String TEMPLATE_STORAGE_LOC = "/template";
    private static final String ATTACHMENT_ICON_FILE_NAME = "paperclip.png";

    /**
     * Extracted lazily, once per successful initialization, and reused for every later call. It is
     * set only after the copy is complete, so a failed copy is tried again on the next call.
     */
    private volatile File attachmentIcon = null;

    public synchronized File getAttachmentIcons() throws IOException {
        if (attachmentIcon == null) {
            String id = UUID.randomUUID().toString();
            // Random UUID prefix with the default ".tmp" suffix. The file is removed when the JVM
            // exits.
            File icon = Files.createTempFile(id, null).toFile();
            icon.deleteOnExit();
            // Absolute classpath resource "/template/paperclip.png".
            try (InputStream is = getClass().getResourceAsStream(TEMPLATE_STORAGE_LOC + "/" + ATTACHMENT_ICON_FILE_NAME); FileOutputStream fos = new FileOutputStream(icon)) {
                IOUtils.copy(is, fos);
            }
            attachmentIcon = icon;
        }
        return attachmentIcon;
    }
}
