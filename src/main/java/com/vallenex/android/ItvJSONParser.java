/*
 * Builds model objects from JSON by reflectively calling a constructor on the target class that
 * takes this parser and the source JSONObject, so the model can read its own fields through the
 * path helpers here. Each helper walks all keys but the last as nested objects and reads the last
 * key, returning a fixed default instead of throwing when a step is absent or has the wrong shape.
 * Parsers are handed out by a static class-keyed map whose take and recycle are synchronized on
 * it. The static parse methods take a parser, build one object and hand the parser back.
 */
package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.JSONParser;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItvJSONParser<T extends CommonInfo> implements JSONParser {

	private static final String TAG = ItvJSONParser.class.getSimpleName();
	/**
	 * Target class; recycle uses it as the key into the shared map.
	 */
	private Class<?> _class;
	private Constructor<?> constructor;
	
	/**
	 * Throws NoSuchMethodException unless the class declares a public constructor taking
	 * (ItvJSONParser, JSONObject), since getConstructor finds only public constructors.
	 */
	private ItvJSONParser(Class<T> class_) throws NoSuchMethodException {
		this._class = class_;
		this.constructor = class_.getConstructor(new Class[]{ItvJSONParser.class, JSONObject.class});
	}
	
	public synchronized ItvObject toItvObject(JSONObject obj) 
			throws InstantiationException, IllegalAccessException, 
			IllegalArgumentException, InvocationTargetException {
		// Passes this parser as the first argument so the new object can call the path helpers
		// while reading obj; the cast throws ClassCastException if the class is not an ItvObject.
		return (ItvObject) constructor.newInstance(this, obj);
	}

	@SuppressWarnings("unchecked")
	synchronized T toCommonInfo(JSONObject obj) 
			throws InstantiationException, IllegalAccessException, 
			IllegalArgumentException, InvocationTargetException {
		return (T) constructor.newInstance(this, obj);
	}

	/**
	 * Needs at least one key: with none, keys[keys.length - 1] is keys[-1], and that
	 * ArrayIndexOutOfBoundsException is not caught. Example: for {"a":{"b":"x"}}, keys "a","b"
	 * give "x"; for {"a":{}} or a missing "a" they give "".
	 */
	public String getString(JSONObject obj, String... keys) {
		String result = "";
		try {
			for (int i = 0; i < keys.length - 1; i++) {
				if (null != obj && obj.has(keys[i])) {
					// optJSONObject yields null when the value is not an object, and the next step
					// or the final null check turns that into the default.
					obj = obj.optJSONObject(keys[i]);
				} else {
					return result;
				}
			}
			if (obj != null && obj.has(keys[keys.length - 1])) {
				result = obj.getString(keys[keys.length - 1]);
			}
		} catch (JSONException e) {
			ItvLog.w(TAG, "getString()", e);
		}
		return result;
	}
	
	/**
	 * Same walk as getString, but answers null instead of "" when the path is absent, so callers
	 * can tell missing from empty.
	 */
	public String optString(JSONObject obj, String... keys) {
		String result = null;
		try {
			for (int i = 0; i < keys.length - 1; i++) {
				if (null != obj && obj.has(keys[i])) {
					obj = obj.optJSONObject(keys[i]);
				} else {
					return result;
				}
			}
			if (obj != null && obj.has(keys[keys.length - 1])) {
				result = obj.getString(keys[keys.length - 1]);
			}
		} catch (JSONException e) {
			ItvLog.d(TAG, "optString()", e);
		}
		return result;
	}

	public int getInt(JSONObject obj, String... keys) {
		int result = -1;
		try {
			for (int i = 0; i < keys.length - 1; i++) {
				// Unlike the string helpers, a non-object step throws inside getJSONObject and the
				// catch returns -1; obj must not be null.
				if (obj.has(keys[i])) {
					obj = obj.getJSONObject(keys[i]);
				} else {
					return result;
				}
			}
			if (obj.has(keys[keys.length - 1])) {
				// A present value that cannot be read as an int also ends in the catch, so -1
				// stands for both missing and unreadable.
				result = obj.getInt(keys[keys.length - 1]);
			}
		} catch (JSONException e) {
			ItvLog.d(TAG, "getInt()", e);
		}
		return result;
	}

	/**
	 * Walks like getInt, with -1L for a missing or unreadable path.
	 */
	public long getLong(JSONObject obj, String... keys) {
		long result = -1L;
		try {
			for (int i = 0; i < keys.length - 1; i++) {
				if (obj.has(keys[i])) {
					obj = obj.getJSONObject(keys[i]);
				} else {
					return result;
				}
			}
			if (obj.has(keys[keys.length - 1])) {
				result = obj.getLong(keys[keys.length - 1]);
			}
		} catch (JSONException e) {
			ItvLog.d(TAG, "getLong()", e);
		}
		return result;
	}

	public boolean getBoolean(JSONObject obj, String... keys) {
		return getBoolean(obj, false, keys);
	}

	/**
	 * defaultValue doubles as the result and is overwritten only when the last key is present and
	 * readable as a boolean.
	 */
	public boolean getBoolean(JSONObject obj, boolean defaultValue, String... keys) {
		try {
			for (int i = 0; i < keys.length - 1; i++) {
				if (obj.has(keys[i])) {
					obj = obj.getJSONObject(keys[i]);
				} else {
					return defaultValue;
				}
			}
			if (obj.has(keys[keys.length - 1])) {
				defaultValue = obj.getBoolean(keys[keys.length - 1]);
			}
		} catch (JSONException e) {
			ItvLog.d(TAG, "getBoolean()", e);
		}
		return defaultValue;
	}

	public Double getDouble(JSONObject obj, String... keys) {
		// Boxed Double defaulting to 0.0, so a missing value and a stored zero read the same.
		Double result = 0.0;
		try {
			for (int i = 0; i < keys.length - 1; i++) {
				if (obj.has(keys[i])) {
					obj = obj.getJSONObject(keys[i]);
				} else {
					return result;
				}
			}
			if (obj.has(keys[keys.length - 1])) {
				result = obj.getDouble(keys[keys.length - 1]);
			}
		} catch (JSONException e) {
			ItvLog.d(TAG, "getDouble()", e);
		}
		return result;
	}

	public void putString(JSONObject obj, String key, String value) {
		try {
			// putOpt skips the put when key or value is null, so a null value leaves any existing
			// entry in place.
			obj.putOpt(key, value);
		} catch (JSONException e) {
			ItvLog.e(TAG, "putString()", e);
		}
	}

	/**
	 * Intermediate keys must name objects; a missing or non-object step gives an empty ItvArray.
	 * The last key yields an ItvArray wrapping its JSONArray, or an empty one when it is absent or
	 * not an array.
	 */
	public ItvArray getItvArray(JSONObject obj, String... keys) {
		String lastArg = "";
		try {
			for (int i = 0; i < keys.length - 1; i++) {
				lastArg = keys[i];
				obj = obj.optJSONObject(keys[i]);
				if (obj == null) {
					return new ItvArray();
				}
			}
			lastArg = keys[keys.length - 1];
			return (obj.optJSONArray(lastArg) != null) ? new ItvArray(obj.getJSONArray(lastArg)) : new ItvArray();
		} catch (JSONException e) {
			ItvLog.d(TAG, "getItvArray", e);
			return new ItvArray(obj.optString(lastArg));
		}
	}

	/**
	 * Each intermediate step accepts an object, or an array whose first element is an object:
	 * {"a":[{"b":[1,2]}]} with keys "a","b" gives [1,2]. A final object is wrapped in a
	 * one-element array. Any other final value throws in getJSONObject, and the catch returns a
	 * one-element array of its string form, so {"a":{"b":"x"}} gives ["x"] and a missing "b" gives
	 * [""].
	 */
	public JSONArray getJSONArray(JSONObject ob, String... keys) {
		String lastArg = "";
		try {
			for (int i = 0; i < keys.length - 1; i++) {
				lastArg = keys[i];
				JSONObject obj = ob.optJSONObject(keys[i]);
				if (obj == null) {
					JSONArray jsonArr = ob.optJSONArray(keys[i]);
					if (jsonArr != null && jsonArr.length() > 0) {
						obj = jsonArr.optJSONObject(0);
					}
				}
				ob = obj;			
				if (ob == null) {
					return new JSONArray();
				}
			}
			lastArg = keys[keys.length - 1];
			JSONArray result = ob.optJSONArray(lastArg);
			if (result == null) {
				return new JSONArray().put(ob.getJSONObject(lastArg));
			}
			return result;
		} catch (JSONException e) {
			return new JSONArray().put(ob.optString(lastArg));
		}
	}

	/**
	 * Walks like getJSONArray but never returns null: an unresolved step or a non-object final
	 * value gives a new empty JSONObject.
	 */
	public JSONObject getJSONObject(JSONObject ob, String... keys) {
		for (int i = 0; i < keys.length - 1; i++) {
			JSONObject obj = ob.optJSONObject(keys[i]);
			if (obj == null) {
				JSONArray jsonArr = ob.optJSONArray(keys[i]);
				if (jsonArr != null && jsonArr.length() > 0) {
					obj = jsonArr.optJSONObject(0);
				}
			}
			ob = obj;			
			if (ob == null) {
				return new JSONObject();
			}
		}
		JSONObject result = ob.optJSONObject(keys[keys.length - 1]); 
		return result != null ? result : new JSONObject();
	}
	
	/**
	 * True only when every step is an object and the last key is present; a non-object step throws
	 * inside getJSONObject, and the catch leaves false.
	 */
	public boolean has(JSONObject obj, String... keys) {
		boolean result = false;
		try {
			for (int i = 0; i < keys.length - 1; i++) {
				if (obj.has(keys[i])) {
					obj = obj.getJSONObject(keys[i]);
				} else {
					return result;
				}
			}
			result = obj.has(keys[keys.length - 1]);
		} catch (JSONException e) {
			ItvLog.d(TAG, "has()", e);
		}

		return result;
	}

	/**
	 * One map shared by parsers of every type, reached only through ParserBin's synchronized
	 * methods.
	 */
	private static ParserBin bin = new ParserBin();
	void recycle() {
		bin.recycle(this);
	}
	
	static <U extends CommonInfo> ItvJSONParser<U> getInstance(Class<U> class_) 
			throws NoSuchMethodException {
		return bin.take(class_);
	}
	
	public static <U extends CommonInfo> U parse(Class<U> _clazz, JSONObject obj) 
			throws NoSuchMethodException, InstantiationException, IllegalAccessException, 
			IllegalArgumentException, InvocationTargetException {
		// The parser is handed back only after toCommonInfo returns normally.
		ItvJSONParser<U> parser = bin.take(_clazz);
		U result = parser.toCommonInfo(obj);
		parser.recycle();
		return result; 
	}

	/**
	 * Parses a JSONObject into the browse class of the type named by its contentType.
	 * 
	 * @param obj JSONObject
	 */
	public static CommonInfo parse(JSONObject obj) throws NoSuchMethodException, 
			InstantiationException, IllegalAccessException, 
			IllegalArgumentException, InvocationTargetException {
		return parse(obj, true);
	}
	
	/**
	 * Parses a JSONObject into the class of the type named by its contentType.
	 * 
	 * @param obj JSONObject
	 * @param browseOnly if true, parse lightweight object version
	 */
    public static CommonInfo parse(JSONObject obj, boolean browseOnly) throws NoSuchMethodException,
	InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		// The type comes from the "contentType" string; browseOnly picks the type's browseClass,
		// otherwise its default class.
		ItvObjectType type = ItvObjectType.valueOfOpt(obj.optString("contentType"));
		
		Class<? extends CommonInfo> class_ = browseOnly ? type.browseClass : type.getDefaultClass();
		return parse(class_, obj);
	}
	
	/**
	 * Builds a parser directly rather than taking one from the shared map, and skips the
	 * compile-time CommonInfo bound.
	 */
	public static ItvJSONParser<?> newParser(Class<?> class_) throws NoSuchMethodException {
		return new ItvJSONParser(class_);
	}
	
	
	private static class ParserBin extends HashMap<Class<? extends CommonInfo>, ArrayList<ItvJSONParser<CommonInfo>>> {
		
		private static final long serialVersionUID = 1L;

		/**
		 * Removes and returns the first parser stored for clazz when the map holds a non-empty
		 * list for it; otherwise constructs a new one, which may throw NoSuchMethodException.
		 */
		private synchronized <U extends CommonInfo> ItvJSONParser<U> take(
				Class<U> clazz) 
						throws NoSuchMethodException  {
			
			ArrayList<ItvJSONParser<CommonInfo>> l = this.get(clazz);
			if (l != null && l.size() > 0) {
				// The wildcard step is needed because ItvJSONParser<CommonInfo> cannot be cast
				// straight to ItvJSONParser<U>; the cast is unchecked.
				return (ItvJSONParser<U>)(ItvJSONParser<?>) l.remove(0);
			} else {
				return new ItvJSONParser<U>(clazz);
			}
		}
		
		private synchronized <U extends CommonInfo> void recycle(ItvJSONParser<U> parser) {
			// Looks up the list by the parser's own class, and creates a fresh local list when
			// none is mapped before adding the parser.
			ArrayList<ItvJSONParser<CommonInfo>> list = this.get(parser._class);
			if (null == list) {
				list = new ArrayList<>();
			}
			list.add((ItvJSONParser<CommonInfo>) parser);
		}
	}
}
