package com.vallenex.android;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Receives, on the UI thread, the results that data managers retrieved.
 */
public interface DataUpdateListener {

    /**
     * @param manager the data manager that finished
     * @param source the item whose data changed, or null
     * @param e the failure, or null on success
     */
    void onDataManagerUpdate(AbsDataManager manager, CommonInfo source, Exception e);
}
