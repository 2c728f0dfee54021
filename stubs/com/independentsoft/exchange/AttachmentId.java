package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: a created attachment, with its item's new change key.
 */
public class AttachmentId {

    private final String rootItemChangeKey;

    AttachmentId(String rootItemChangeKey) {
        this.rootItemChangeKey = rootItemChangeKey;
    }

    public String getRootItemChangeKey() {
        return rootItemChangeKey;
    }
}
