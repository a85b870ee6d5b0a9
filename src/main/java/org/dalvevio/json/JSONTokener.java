package org.dalvevio.json;

/**
 * Parses JSON text with the platform's org.json.JSONTokener and converts every object and
 * array in the result, at any depth, into this package's JSONObject and JSONArray.
 */
public class JSONTokener {

	private final org.json.JSONTokener m_xTokener;

	public JSONTokener(String p_sText) {
		m_xTokener = new org.json.JSONTokener(p_sText);
	}

	/** Returns the next value: JSONObject, JSONArray, String, Number, Boolean or JSONObject.NULL. */
	public Object nextValue() {
		try {
			return wrap(m_xTokener.nextValue());
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/** Converts a platform object or array into this package's type; other values pass. */
	static Object wrap(Object p_xValue) {
		if (p_xValue instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject) p_xValue);
		if (p_xValue instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray) p_xValue);
		return p_xValue;
	}

}
