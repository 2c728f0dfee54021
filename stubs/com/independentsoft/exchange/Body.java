package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: a message body.
 */
public class Body {

    final String text;
    final BodyType type;

    public Body(String text, BodyType type) {
        this.text = text;
        this.type = type;
    }
}
