/*
 * Maps logical data keys to JSON key paths, reads typed values along those paths through
 * ItvJSONParser, and can run per-key ValueTransformations. The key map is filled once by the
 * subclass during construction. valueFor uses a registered transformation when there is one, and
 * otherwise reads the raw value with its type inferred from the default.
 */
package com.vallenex.android;

import android.support.annotation.NonNull;

import com.vallenex.android.interfaces.ResponseDataMapper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A basic {@code ResponseDataMapper} implementation that does the
 * lookups required by {@link #getKeyPath(String)} to return the
 * {@code String[]} keypath based on the incoming {@code String} dataKey.
 */
public abstract class BaseResponseDataMapper implements ResponseDataMapper {

	private HashMap<String, ValueTransformation<?,?>> mTransformationMap = null;

	private final HashMap<String, String[]> mKeyMap = new HashMap<String, String[]>();

	protected BaseResponseDataMapper() {
		// Runs inside the superclass constructor, before any subclass field initializers, so an
		// initResponseMap implementation must not rely on its own instance fields.
		initResponseMap(mKeyMap);
	}

	@Override
	public final String[] getKeyPath(String key) {
		return mKeyMap.get(key);
	}

	@SuppressWarnings("unchecked")
	private <T> T rawValueFor(ItvJSONParser<?> root, JSONObject object, String key, @NonNull T defValue){
		String[] path = getKeyPath(key);
		if(path != null && root.has(object, path)){
			if(defValue instanceof String ){
				defValue = (T) root.getString(object, path);
			}else if(defValue instanceof Integer){
				defValue = (T) (Integer) root.getInt(object, path);
			}else if(defValue instanceof Long){
				defValue = (T) (Long) root.getLong(object, path);
			}else if(defValue instanceof Double){
				defValue = (T) (Double) root.getDouble(object, path);
			}else if(defValue instanceof Boolean){
				defValue = (T) (Boolean) root.getBoolean(object, path);
			}else if(defValue instanceof ItvArray){
				defValue = (T) (ItvArray) root.getItvArray(object, path);
			}else if(defValue instanceof JSONArray){
				defValue = (T) root.getJSONArray(object, path);
			}else if(defValue instanceof JSONObject){
				defValue = (T) root.getJSONObject(object, path);
			}else{
				throw new IllegalArgumentException("default value class " + defValue.getClass().getCanonicalName() + " is not a valid type");
			}
		}
		return defValue;
	}

	@Override
	public <T, U> U valueFor(ItvJSONParser<?> root, JSONObject object, String key,
							 @NonNull U def) {

		U value;
		// The cast is unchecked, so the registered transformation's types must match the call
		// site. When the key is present, its defaultRaw serves as the type hint for the raw read.
		// When it is absent, the transformation's defaultValue is used and def is ignored.
		ValueTransformation<T, U> transform = (ValueTransformation<T, U>) getTransformation(
				key);
		if (transform != null){
			if(has(root,object,key)){
				T rawDef = transform.defaultRaw;
				T rawValue = rawValueFor(root, object, key, rawDef);
				value = transform.transform(rawValue);
			}else{
				value = transform.defaultValue;
			}
		}else {
            value = rawValueFor(root, object, key, def);
		}
		return value;
	}

	@Override
	public boolean has(ItvJSONParser<?> root, JSONObject object, String key){
		String[] path = getKeyPath(key);
		return (path != null) ? root.has(object, path) : false;
	}

	@Override
	public boolean contains(String key) {
		return mKeyMap.containsKey(key);
	}

	/**
	 * Called in the constructor to initialize the mKeyMap,
	 * @param map The map to be populated with converted data keys
	 */
	public abstract void initResponseMap(HashMap<String, String[]> map);

	private ValueTransformation<?,?> getTransformation(String property){
		return (mTransformationMap == null)? null : mTransformationMap.get(property);
	}

	/**
	 * The map is created on the first registration, and registering again for the same key
	 * replaces the earlier transformation.
	 */
	public final void setTransformation(String key, ValueTransformation<?, ?> transform) {
		if(mTransformationMap == null){
			mTransformationMap = new HashMap<String, ValueTransformation<?,?>>();
		}
		mTransformationMap.put(key, transform);
	}
}
