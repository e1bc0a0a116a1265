package com.vallenex.android.utils;

/**
 * An item's id with its display title, e.g. a device that is streaming.
 */
public class IdTitle {

    private final String id;
    private final String title;

    public IdTitle(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
