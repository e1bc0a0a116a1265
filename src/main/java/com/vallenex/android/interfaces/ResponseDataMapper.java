package com.vallenex.android.interfaces;

import android.support.annotation.NonNull;

import com.vallenex.android.ItvJSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ResponseDataMapper
{
    /**
     * This is one shared default instance for every mapper. The put and putOpt overloads throw so
     * that no caller can change the default that all the others see. The error is
     * IllegalStateException rather than JSONException, so a catch for JSONException will not catch
     * it.
     */
    JSONObject DEFAULT_JSON_OBJECT = new JSONObject()
    {
        @Override
        public JSONObject put(String name, boolean value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject put(String name, double value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject put(String name, int value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject put(String name, long value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject put(String name, Object value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }

        @Override
        public JSONObject putOpt(String name, Object value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON should not be modified");
        }
    };

    /**
     * The same read-only guard as DEFAULT_JSON_OBJECT applies here. Both the indexed put overloads
     * and the appending ones throw IllegalStateException instead of writing.
     */
    JSONArray DEFAULT_JSON_ARRAY = new JSONArray()
    {
        @Override
        public JSONArray put(int index, boolean value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int index, double value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int index, int value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int index, long value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int index, Object value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(boolean value)
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(double value) throws JSONException
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(int value)
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(long value)
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }

        @Override
        public JSONArray put(Object value)
        {
            throw new IllegalStateException("ResponseDataMapper.DEFAULT_JSON_ARRAY should not be modified");
        }
    };

    /**
     * This turns a raw JSON value of type T into a value of type U. It also keeps a default for
     * each side: defaultRaw for the raw input and defaultValue for the result.
     */
    abstract class ValueTransformation<T, U>
    {
        public final T defaultRaw;
        public final U defaultValue;

        public ValueTransformation(T defaultRaw, U defaultValue)
        {
            // Both defaults are stored exactly as given. transform is not applied to defaultRaw
            // here, so the two defaults are not checked against each other.
            this.defaultRaw = defaultRaw;
            this.defaultValue = defaultValue;
        }

        /**
         * Implementations decide how each raw value maps to U, including what a missing or
         * malformed raw value turns into.
         */
        public abstract U transform(T raw);
    }

    /**
     * Checks whether there is default value for a provided key exists in this data mapper.
     * @param logicalKey logical key to look a default value for
     * @return true if the default value is defined for this logical key, false otherwise
     */
    boolean contains (String logicalKey);

    /**
     * Gets tokens split from given key
     */
    String[] getKeyPath(String logicalKey);

    /**
     * Check whether a key exists in the JSONObject, it uses key-tokens
     *
     * @param json JSONObject to look for key
     * @param logicalKey Provided key to look
     * @return True if the key exists, false otherwise
     */
    boolean has(ItvJSONParser<?> itvJSONParser, JSONObject json, String logicalKey);

    /**
     * Gets value for logical key
     *
     * @param logicalKey logical key to look for
     * @param defaultValue value used as default
     * @return value found for the key
     */
    <T, U> U valueFor(ItvJSONParser<?> itvJSONParser, JSONObject json, String logicalKey, @NonNull U defaultValue);
}
