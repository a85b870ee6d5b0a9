package org.dalvevio.billing;

/**
 * Billing stand-in: a completed purchase of one SKU.
 */
public class Purchase {
	private final String m_sSku;

	Purchase(String p_sSku) {
		m_sSku = p_sSku;
	}

	public String getSku() { return m_sSku; }
}
