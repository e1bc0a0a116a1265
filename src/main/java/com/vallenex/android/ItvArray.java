/*
 * Wraps a JSONArray with accessors that return empty values instead of throwing on indexes past
 * the end or on entries of the wrong kind, logging JSON errors.
 */
package com.vallenex.android;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItvArray {

	private static final String TAG = ItvArray.class.getSimpleName();
	private JSONArray mArray;

	public ItvArray() {
		mArray = new JSONArray();
	}

	public ItvArray(JSONArray jsonArray) {
		mArray = jsonArray;
	}

	/**
	 * Creates a one-element array holding value at index 0.
	 */
	public ItvArray(String value) {
		mArray = new JSONArray();
		try {
			mArray.put(0, value);
		} catch (JSONException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	public String getString(int index) {
		// Only the upper bound is checked here; any other failure to read a string is logged and
		// yields "".
		if (index >= mArray.length()) //avoid exception
			return "";
		String value= "";
		try {
			value = mArray.getString(index);
		} catch (JSONException e) {
			ItvLog.w(TAG + "/getString", e.toString());
		}
		return value;
	}


	public JSONObject getJSONObject(int index){
		if (index >= mArray.length()) //avoid exception
			return new JSONObject();
		JSONObject value;
		try {
			// optJSONObject yields null for entries that are not objects, so such entries become a
			// new empty object and the result is never null.
			value = mArray.optJSONObject(index);
			if(value == null) value = new JSONObject();
		} catch (Exception e) {
			ItvLog.w(TAG + "/getItvObject", e.toString());
			value = new JSONObject();
		}
		return value;
	}


	public int length() {
		return mArray.length();
	}


	/**
	 * ItvArray to String array
	 * @return array or empty array if the ItvArray is empty. does not return null
	 */
	public String[] toStringArray() {
		// The result has the same length as the array, and unreadable entries become "".
		String[] arr = new String[length()];
		for(int i = 0; i < length(); i++) {
			arr[i] = getString(i);
		}
		return  arr;
	}

	/**
	 * A null array yields an empty array, and null or missing entries become "".
	 */
	public static String[] toStringArray(JSONArray array) {
		if (array == null) return new String[]{};
		String[] resultArray = new String[array.length()];
		for(int i = 0; i < array.length(); i++) {
			resultArray[i] = array.optString(i, "");
		}

		return resultArray;
	}

	/**
	 * @return the json String representation of the array.
	 */
	@Override
	public String toString() {
		return mArray.toString();
	}

}
