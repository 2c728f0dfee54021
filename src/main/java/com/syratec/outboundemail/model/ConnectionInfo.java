/*
 * Carries two database info strings through plain getters and setters; the PASSED and FAILED
 * string constants sit alongside but are not used by the class itself.
 */
package com.syratec.outboundemail.model;

/**
 * Information for DB connection
 *
 */
public class ConnectionInfo {

    public static final String PASSED = "PASSED";
    public static final String FAILED = "FAILED";
    private String sccDBInfo;
    private String vccDBInfo;

    public String getSccDBInfo() {
        return sccDBInfo;
    }

    public void setSccDBInfo(String sccDBInfo) {
        this.sccDBInfo = sccDBInfo;
    }

    public String getVccDBInfo() {
        return vccDBInfo;
    }

    public void setVccDBInfo(String vccDBInfo) {
        this.vccDBInfo = vccDBInfo;
    }
}
