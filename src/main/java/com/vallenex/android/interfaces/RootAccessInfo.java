package com.vallenex.android.interfaces;

/**
 * Service addresses of a content root (VOD, live TV...).
 */
public interface RootAccessInfo {

    /** Address for fetching several items at once. */
    String getItemBulk();

    /** Address for fetching several lists at once. */
    String getListBulk();

    /** Search address. */
    String getSearch();

    boolean isSearchable();
}
