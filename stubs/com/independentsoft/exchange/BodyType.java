package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: body formats.
 */
public enum BodyType {
    HTML
}
