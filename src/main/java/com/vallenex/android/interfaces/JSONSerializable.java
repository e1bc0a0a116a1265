package com.vallenex.android.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can write itself as JSON.
 */
public interface JSONSerializable {

    JSONObject toJSON() throws JSONException;
}
