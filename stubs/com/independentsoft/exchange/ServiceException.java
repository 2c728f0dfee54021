package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: a failed call, with the server's response code.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String responseCode;

    public ServiceException(String message, String responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getFaultCode() {
        return responseCode == null ? null : "Client";
    }
}
