package com.vallenex.android;

/**
 * Kind of data change passed to {@link MinervaActivity#onDataUpdate(DataUpdate)}. No kind is sent
 * yet, so there are no constants.
 */
public enum DataUpdate {
}
