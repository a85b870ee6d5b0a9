package org.dalvevio.powergrid;

import android.graphics.Bitmap;

/**
 * One item of the vendor menu: its title, the address of its page and its three tab icons. An
 * icon that could not be loaded is null.
 */
public class MenuBarStruct {
	private final String m_sTitle;
	private final String m_sURL;
	private final Bitmap m_xIconRegular;
	private final Bitmap m_xIconActive;
	private final Bitmap m_xIconPress;

	public MenuBarStruct(String p_sTitle, String p_sURL, Bitmap p_xIconRegular, Bitmap p_xIconActive, Bitmap p_xIconPress) {
		m_sTitle = p_sTitle;
		m_sURL = p_sURL;
		m_xIconRegular = p_xIconRegular;
		m_xIconActive = p_xIconActive;
		m_xIconPress = p_xIconPress;
	}

	public String getTitle() { return m_sTitle; }
	public String getURL() { return m_sURL; }
	public Bitmap getIconRegularImage() { return m_xIconRegular; }
	public Bitmap getIconActiveImage() { return m_xIconActive; }
	public Bitmap getIconPressImage() { return m_xIconPress; }
}
