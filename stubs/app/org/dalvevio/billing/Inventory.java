package org.dalvevio.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Billing stand-in: the SKUs the user owns.
 */
public class Inventory {
	private final List<String> m_asOwned;

	Inventory(List<String> p_asOwned) {
		m_asOwned = new ArrayList<String>(p_asOwned);
	}

	public List<String> getAllOwnedSkus() { return m_asOwned; }
}
