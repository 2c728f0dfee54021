package com.independentsoft.exchange;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Exchange web services client: a file attached to an item; a stream is read when the
 * attachment is created on the server.
 */
public class FileAttachment {

    String name;
    private byte[] content;
    private InputStream stream;
    private boolean inline;
    private String contentId;

    public FileAttachment(byte[] content, String name) {
        this.content = content;
        this.name = name;
    }

    public FileAttachment(InputStream stream) {
        this.stream = stream;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInline(boolean inline) {
        this.inline = inline;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    void load() throws IOException {
        if (content == null) {
            content = stream.readAllBytes();
        }
    }
}
