package com.syratec.db.util;

/**
 * Stand-in for the platform's connection kinds.
 */
public enum DBConnType {
    READ_CONN, WRITE_CONN
}
