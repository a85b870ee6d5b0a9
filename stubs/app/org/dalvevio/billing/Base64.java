package org.dalvevio.billing;

/**
 * Billing stand-in: decodes the public key's Base64 text with the platform's decoder.
 */
public class Base64 {
	public static byte[] decode(String p_sText) {
		try {
			return android.util.Base64.decode(p_sText, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
