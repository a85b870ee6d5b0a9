package org.dalvevio.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON text to a Writer through object, key, value and array calls. mode is 'i' before
 * the first value, 'o' in an object awaiting a key, 'k' after a key, 'a' in an array and 'd'
 * once the outermost value is closed.
 */
public class JSONWriter {

	protected char mode = 'i';
	protected Writer writer;

	/** Modes to return to when the open objects and arrays close. */
	private final StringBuilder m_sStack = new StringBuilder();
	private boolean m_bComma;

	public JSONWriter(Writer p_xWriter) {
		writer = p_xWriter;
	}

	public JSONWriter object() {
		return begin("{", 'o');
	}

	public JSONWriter endObject() {
		return end('o', "}");
	}

	public JSONWriter array() {
		return begin("[", 'a');
	}

	public JSONWriter endArray() {
		return end('a', "]");
	}

	public JSONWriter key(String p_sKey) {
		if (mode != 'o' || p_sKey == null) throw new JSONException("Misplaced key.");
		write((m_bComma ? "," : "") + org.json.JSONObject.quote(p_sKey) + ":");
		mode = 'k';
		return this;
	}

	/**
	 * Writes a value: JSONString with its toJSONString(), this package's objects and arrays
	 * in full, numbers and strings as the platform writes them.
	 */
	public JSONWriter value(Object p_xValue) {
		if (p_xValue instanceof JSONObject) {
			JSONObject xObject = (JSONObject) p_xValue;
			object();
			for (String sKey : xObject.keysArray()) key(sKey).value(xObject.map.opt(sKey));
			return endObject();
		}
		if (p_xValue instanceof JSONArray) {
			JSONArray xArray = (JSONArray) p_xValue;
			array();
			for (int i = 0; i < xArray.length(); i++) value(xArray.list.opt(i));
			return endArray();
		}
		try {
			String sText;
			if (p_xValue == null || org.json.JSONObject.NULL.equals(p_xValue)) sText = "null";
			else if (p_xValue instanceof JSONString) sText = ((JSONString) p_xValue).toJSONString();
			else if (p_xValue instanceof Number) sText = org.json.JSONObject.numberToString((Number) p_xValue);
			else if (p_xValue instanceof Boolean) sText = p_xValue.toString();
			else sText = org.json.JSONObject.quote(p_xValue.toString());
			return begin(sText, (char) 0);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/** Writes a value where one may stand; p_cOpen is the mode of a container it opens, or 0. */
	private JSONWriter begin(String p_sText, char p_cOpen) {
		if (mode != 'i' && mode != 'a' && mode != 'k') throw new JSONException("Misplaced value.");
		write((mode == 'a' && m_bComma) ? "," + p_sText : p_sText);
		if (mode == 'k') mode = 'o';
		if (p_cOpen != 0) {
			m_sStack.append(mode);
			mode = p_cOpen;
			m_bComma = false;
		} else {
			done();
		}
		return this;
	}

	private JSONWriter end(char p_cMode, String p_sText) {
		if (mode != p_cMode) throw new JSONException("Misplaced " + (p_cMode == 'a' ? "endArray." : "endObject."));
		write(p_sText);
		mode = m_sStack.charAt(m_sStack.length() - 1);
		m_sStack.setLength(m_sStack.length() - 1);
		done();
		return this;
	}

	/** After a complete value: the next one needs a comma, and a top-level value ends the text. */
	private void done() {
		m_bComma = true;
		if (mode == 'i') mode = 'd';
	}

	private void write(String p_sText) {
		try {
			writer.write(p_sText);
		} catch (IOException e) {
			throw new JSONException(e);
		}
	}

}
