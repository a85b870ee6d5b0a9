package org.dalvevio.json;

import java.util.Iterator;

/**
 * JSON object stored in a platform org.json.JSONObject, which does the conversions. Nested
 * objects and arrays are this package's types and are kept, so changes to them last.
 */
public class JSONObject {

	final org.json.JSONObject map;

	/** Takes over p_xMap, replacing its nested platform objects and arrays in place. */
	JSONObject(org.json.JSONObject p_xMap) {
		map = p_xMap;
		for (String sKey : keysArray()) {
			Object xValue = map.opt(sKey), xOwn = JSONTokener.wrap(xValue);
			if (xOwn != xValue) putOpt(sKey, xOwn);
		}
	}

	public int optInt(String p_sKey) {
		return map.optInt(p_sKey);
	}

	public int optInt(String p_sKey, int p_iFallback) {
		return map.optInt(p_sKey, p_iFallback);
	}

	public long optLong(String p_sKey) {
		return map.optLong(p_sKey);
	}

	public long optLong(String p_sKey, long p_iFallback) {
		return map.optLong(p_sKey, p_iFallback);
	}

	public double optDouble(String p_sKey, double p_dFallback) {
		return map.optDouble(p_sKey, p_dFallback);
	}

	public float optFloat(String p_sKey, float p_fFallback) {
		return (float) map.optDouble(p_sKey, p_fFallback);
	}

	public boolean optBoolean(String p_sKey, boolean p_bFallback) {
		return map.optBoolean(p_sKey, p_bFallback);
	}

	/** Returns "" when the key is absent. */
	public String optString(String p_sKey) {
		return map.optString(p_sKey);
	}

	public String optString(String p_sKey, String p_sFallback) {
		return map.optString(p_sKey, p_sFallback);
	}

	public JSONObject optJSONObject(String p_sKey) {
		Object xValue = map.opt(p_sKey);
		return xValue instanceof JSONObject ? (JSONObject) xValue : null;
	}

	public JSONArray optJSONArray(String p_sKey) {
		Object xValue = map.opt(p_sKey);
		return xValue instanceof JSONArray ? (JSONArray) xValue : null;
	}

	/** Throws JSONException when the key is absent. */
	public String getString(String p_sKey) {
		try {
			return map.getString(p_sKey);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public Iterator<String> keys() {
		return map.keys();
	}

	/** A copy of the keys, safe to sort or to use while removing. */
	public String[] keysArray() {
		return map.keySet().toArray(new String[0]);
	}

	public Object remove(String p_sKey) {
		return map.remove(p_sKey);
	}

	/** Stores the value unless the key or the value is null. */
	public JSONObject putOpt(String p_sKey, Object p_xValue) {
		try {
			map.putOpt(p_sKey, p_xValue);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
		return this;
	}

	/**
	 * Merges a partial update: where both hold an object the merge goes into it key by key, any
	 * other value (arrays included) replaces the stored one.
	 */
	public void Merge(JSONObject p_xOther) {
		for (String sKey : p_xOther.keysArray()) {
			Object xMine = map.opt(sKey), xNew = p_xOther.map.opt(sKey);
			if (xMine instanceof JSONObject && xNew instanceof JSONObject) {
				((JSONObject) xMine).Merge((JSONObject) xNew);
			} else {
				putOpt(sKey, xNew);
			}
		}
	}

	/** Compact JSON text. */
	@Override
	public String toString() {
		return new JSONStringer().value(this).toString();
	}

}
