package org.dalvevio.json;

/**
 * Unchecked error for bad JSON text or misuse, so callers may leave it uncaught.
 */
public class JSONException extends RuntimeException {

	public JSONException(String p_sMessage) {
		super(p_sMessage);
	}

	/** Wraps the platform's checked org.json.JSONException. */
	public JSONException(Throwable p_xCause) {
		super(p_xCause.getMessage(), p_xCause);
	}

}
