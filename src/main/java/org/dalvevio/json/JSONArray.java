package org.dalvevio.json;

/**
 * Read-only view of a parsed JSON array, stored in a platform org.json.JSONArray whose nested
 * objects and arrays are this package's types.
 */
public class JSONArray {

	final org.json.JSONArray list;

	/** Takes over p_xList, replacing its nested platform objects and arrays in place. */
	JSONArray(org.json.JSONArray p_xList) {
		list = p_xList;
		try {
			for (int i = 0; i < list.length(); i++) {
				Object xValue = list.opt(i), xOwn = JSONTokener.wrap(xValue);
				if (xOwn != xValue) list.put(i, xOwn);
			}
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int length() {
		return list.length();
	}

	public int optInt(int p_iIndex) {
		return list.optInt(p_iIndex);
	}

	public int optInt(int p_iIndex, int p_iFallback) {
		return list.optInt(p_iIndex, p_iFallback);
	}

	public String optString(int p_iIndex) {
		return list.optString(p_iIndex);
	}

	/** Throws JSONException when the element is missing or not an object. */
	public JSONObject getJSONObject(int p_iIndex) {
		Object xValue = list.opt(p_iIndex);
		if (xValue instanceof JSONObject) return (JSONObject) xValue;
		throw new JSONException("JSONArray[" + p_iIndex + "] is not a JSONObject.");
	}

}
