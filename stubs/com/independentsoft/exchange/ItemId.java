package com.independentsoft.exchange;

/**
 * Stand-in for the Exchange web services client: an item's id and its current change key.
 */
public class ItemId {

    private final String id;
    private String changeKey;

    ItemId(String id, String changeKey) {
        this.id = id;
        this.changeKey = changeKey;
    }

    String getId() {
        return id;
    }

    String getChangeKey() {
        return changeKey;
    }

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }
}
