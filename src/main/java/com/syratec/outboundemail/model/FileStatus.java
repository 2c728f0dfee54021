/*
 * File states whose text equals each constant's name; fromString maps text back to a constant,
 * ignoring case.
 */
package com.syratec.outboundemail.model;

public enum FileStatus {
    INITIATED("INITIATED"),
    NOT_UPLOADED("NOT_UPLOADED"),
    UPLOADED("UPLOADED"),
    NOT_FOUND("NOT_FOUND"),
    INVALID("INVALID"),
    QUARANTINED("QUARANTINED"),
    AVAILABLE("AVAILABLE");

    private final String text;

    FileStatus(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Scans the constants in order; e.g. "uploaded" returns UPLOADED, while unknown or null text
     * returns null because equalsIgnoreCase never matches null.
     */
    public static FileStatus fromString(String text) {
        for (FileStatus b : FileStatus.values()) {
            if (b.text.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }
}
