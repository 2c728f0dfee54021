package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: the id of a well-known folder.
 */
public class StandardFolderId {

    private final StandardFolder folder;

    public StandardFolderId(StandardFolder folder) {
        this.folder = folder;
    }

    StandardFolder getFolder() {
        return folder;
    }
}
