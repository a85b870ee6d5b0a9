package org.dalvevio.powergrid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dalvevio.json.JSONArray;
import org.dalvevio.json.JSONObject;

/**
 * Downloads the vendor menu, {"items":[{"title","url","icon","iconActive","iconPress"}]} with icon
 * addresses absolute or relative to the menu, and the icons it names. When it is done the
 * StartActivity that created it adds one tab per item. A failed download leaves no items.
 */
public class MenuBarClient extends AsyncTask<String, Void, List<MenuBarStruct>> {
	private static final String TAG = "MenuBarClient";

	private static boolean ms_bInitialized = false;
	private static boolean ms_bContentDownloaded = false;

	private final StartActivity m_xActivity;
	private List<MenuBarStruct> m_axItems = new ArrayList<MenuBarStruct>();

	public MenuBarClient(StartActivity p_xActivity) {
		m_xActivity = p_xActivity;
		ms_bInitialized = true;
	}

	public static boolean isInitialized() {
		return ms_bInitialized;
	}

	public static boolean isContentDownloaded() {
		return ms_bContentDownloaded;
	}

	/** The items in menu order; empty until the download is done. */
	public List<MenuBarStruct> getAllItems() {
		return m_axItems;
	}

	@Override
	protected List<MenuBarStruct> doInBackground(String... p_asURL) {
		try {
			URL xMenuURL = new URL(p_asURL[0]);
			JSONObject xMenu = Util.ParseJSON(new String(Download(xMenuURL), Util.charset));
			JSONArray axItems = xMenu.optJSONArray("items");
			List<MenuBarStruct> axRes = new ArrayList<MenuBarStruct>();
			for (int i = 0; axItems != null && i < axItems.length(); i++) {
				JSONObject xItem = axItems.getJSONObject(i);
				axRes.add(new MenuBarStruct(xItem.optString("title"), xItem.optString("url"),
						DownloadIcon(xMenuURL, xItem.optString("icon")),
						DownloadIcon(xMenuURL, xItem.optString("iconActive")),
						DownloadIcon(xMenuURL, xItem.optString("iconPress"))));
			}
			return axRes;
		} catch (Exception e) {
			Log.e(TAG, "Menu download failed: " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(List<MenuBarStruct> p_axItems) {
		if (p_axItems != null) {
			m_axItems = p_axItems;
			ms_bContentDownloaded = true;
			m_xActivity.addTabs();
		}
	}

	/** A missing or broken icon gives null; the item keeps its title and page. */
	private static Bitmap DownloadIcon(URL p_xBase, String p_sAddress) {
		try {
			byte[] aData = Download(new URL(p_xBase, p_sAddress));
			return BitmapFactory.decodeByteArray(aData, 0, aData.length);
		} catch (Exception e) {
			Log.e(TAG, "Icon download failed: " + p_sAddress + " " + e);
			return null;
		}
	}

	private static byte[] Download(URL p_xURL) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) p_xURL.openConnection();
		conn.setConnectTimeout(3000);
		conn.setReadTimeout(3000);
		try {
			InputStream is = conn.getInputStream();
			byte[] aBuf = Util.StreamRead(is);
			is.close();
			return aBuf;
		} finally {
			conn.disconnect();
		}
	}
}
