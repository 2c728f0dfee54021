package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: well-known folders.
 */
public enum StandardFolder {
    OUTBOX, SENT_ITEMS
}
