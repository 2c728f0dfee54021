package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: how much of an item to return.
 */
public enum ShapeType {
    ID
}
