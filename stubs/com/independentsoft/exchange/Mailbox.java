package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: an email address.
 */
public class Mailbox {

    private final String emailAddress;

    public Mailbox(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String toString() {
        return emailAddress;
    }
}
