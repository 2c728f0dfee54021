package com.syratec.foundation.model;

import java.util.UUID;

/**
 * Stand-in for the platform's id generator: a random UUID of 32 hex digits.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
