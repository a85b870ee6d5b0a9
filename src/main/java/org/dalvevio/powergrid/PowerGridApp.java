/*
 * Application singleton that owns the device details, screen metrics, settings and the one
 * WebSocket link to a host, and routes traffic between that link and the StartActivity and
 * TabsActivity screens. When the StartActivity is first created, the display is measured, and the
 * app may auto-connect. DoConnect opens the socket, OnConnect sends a Connect query, and the host
 * answers with binary frames of the form "Func?params\0json" that OnMessage dispatches. Those
 * frames open the TabsActivity, build its tabs or fill a tab's controls. Outgoing messages all
 * pass through SendMsg, and the process exits once both activities are destroyed.
 */
package org.dalvevio.powergrid;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.codebutler.android_websockets.WebSocketClient;

import java.io.File;
import java.net.SocketException;
import java.util.HashMap;

import org.dalvevio.json.JSONObject;

public class PowerGridApp extends Application implements WebSocketClient.Handler {
	private static final String TAG = "PowerGridApp";
	/**
	 * Shared instance kept in a static field, so every caller uses the same Messenger.
	 */
	public static final Messenger printMessage = new Messenger();

	public static String gs_sVersion = "<unknown>";
	public static String m_sDevName;
	public static String m_sDevDesc;
	public static String m_sDevVer;
	public static String m_sDevID;

	protected static final int TABLET_BLOCKS_IN_A_ROW = 12;
	protected static final int TABLET_BLOCKS_MARGIN = 4;
	protected static final int SCREEN_ORIENTATION = 6;
	protected static final boolean _TABLET_VERSION_AVAILABLE = false;
	protected static final boolean _REFURBISHED_IN_APP = true;
	protected static final boolean _USE_IN_APP_OVERRIDE = false;
	protected static boolean isTablet = false;

	/**
	 * Set in the constructor rather than in onCreate, so Get() returns the instance as soon as the
	 * framework has constructed it.
	 */
	private static PowerGridApp ms_xInst = null;

	private Typeface m_xFntDef = null;
	private Typeface m_xFntDefB = null;

	private WebSocketClient m_xWebSock;
	private TabsActivity m_xTabsActivity = null;
	private StartActivity m_xStartActivity = null;

	private static Settings m_xSettings = null;

	private boolean m_bNewConnection = false;

	public static int m_iScreenW = 1;
	public static int m_iScreenH = 1;
	public static int m_iBlockSize = 1;
	public static double m_fViewScale = 2.0;
	public JSONObject m_xDataTabs;

	private boolean m_bInitialized = false;

	private int m_iCustomGridLimit = 2;

	public static long GetHeapLimit() { return Runtime.getRuntime().maxMemory(); }
	public static long GetTotalMem() { return Runtime.getRuntime().totalMemory(); }
	public static long GetFreeMem() { return Runtime.getRuntime().freeMemory(); }
	/**
	 * Heap currently in use: memory the runtime has reserved minus the part of it that is still
	 * free.
	 */
	public static long GetUsedMem() { return GetTotalMem() - GetFreeMem(); }

	public static void printMem(String p_sMsg) {
		Log.v(TAG, "MemStats: " + p_sMsg + " " + GetUsedMem() + "/" + GetTotalMem() + " max: " + GetHeapLimit());
	}

	public PowerGridApp() {
		super();
		// Static instance used by Get(), which the activities and other classes call to reach the
		// app.
		ms_xInst = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Context ctx = getApplicationContext();

		// Allow network access on the main thread

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}


		// Initialize version numbers.

		try {
			// Any failure here is swallowed, which leaves gs_sVersion at its default and m_sDevVer
			// null.
			PackageInfo xPI = getPackageManager().getPackageInfo(getPackageName(), 0);
			gs_sVersion = "v" + xPI.versionName + " (" + xPI.versionCode + ")";
			m_sDevVer = xPI.versionName;
		} catch(Exception e) { }
		m_sDevName = Build.MODEL;
		m_sDevDesc = Build.MANUFACTURER;
		m_sDevID = android.provider.Settings.Secure.getString(getBaseContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// Log device info and whether this is the emulator

		Log.v(TAG, "Init: " + m_sDevName + " " + m_sDevDesc + " " + m_sDevID + " " + GetHeapLimit()/1048576 + "mb");
		if (Util.IsEmulator()) Log.v(TAG, "Init: running in emulator");

		// Initialize settings

		m_xSettings = new Settings(getSharedPreferences("PGApp", MODE_PRIVATE));

		// Update limit for custom grid

		UpdateCustomGridLimit();

		// Initialize global ResourceMgr

		File xCD = ctx.getCacheDir();
		// An empty path is passed when the platform returns no cache directory.
		ResourceMgr.Get().Init(xCD != null ? xCD.getAbsolutePath() : "");
	}

	
	/**
	 * Called only when neither activity remains: it flushes and shuts the resource cache, closes
	 * the socket and then ends the process.
	 */
	private void Destroy() {
		ResourceMgr.Get().CacheMaintenance(true);
		ResourceMgr.Get().Shut();
		if (m_xWebSock != null) {
			m_xWebSock.disconnect();
			m_xWebSock.Shutdown();
			m_xWebSock = null;
		}
		System.exit(0);
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
		Log.v(TAG, "onLowMemory");
		// Forced cache maintenance frees cached resources when the system reports memory pressure.
		ResourceMgr.Get().CacheMaintenance(true);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override  
	public void onTrimMemory(int level) {
	    super.onTrimMemory(level);
		Log.v(TAG, "onTrimMemory(" + level + ")");
		ResourceMgr.Get().CacheMaintenance(true);
	}

	@Override
	public void onTerminate() {
		Log.v(TAG, "onTerminate");
		super.onTerminate();
	}


	/**************************************************************************
	 * StartActivity
	 **************************************************************************/

	public void onCreateStartActivity(StartActivity p_xActivity) {
		m_xStartActivity = p_xActivity;
		
		// Runs once per process, so a recreated StartActivity (for example after rotation) neither
		// re-measures nor auto-connects a second time.
		if (!m_bInitialized) {
			DisplayMetrics dm = new DisplayMetrics();
			m_xStartActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			m_iScreenW = dm.widthPixels;
			m_iScreenH = dm.heightPixels;

			// Example for a 1080-pixel-wide screen that is not a tablet: block size 1080/4 = 270
			// and view scale 270/160.0 = 1.6875. A tablet of the same width gets 1080/12 = 90 and
			// a scale of 0.5625.
			if (isTablet) m_iBlockSize = m_iScreenW / TABLET_BLOCKS_IN_A_ROW;
			else m_iBlockSize = m_iScreenW / TABLET_BLOCKS_MARGIN;
			m_fViewScale = m_iBlockSize / 160.0;
	
			Log.v(TAG, "Init: " + m_iScreenW + "x" + m_iScreenH + "Blocksize: " + m_iBlockSize);
	
			// Apply autoconnect if present
	
			if (GetSettings().GetB("autoConnect")) {
				// Auto-connect uses the stored server address, and it needs the block size above
				// because the connect string sends screen height in blocks.
				DoConnect(GetSettings().GetS("serverAddr"));
			}
	
			m_bInitialized = true;
		}
	}

	public void onDestroyStartActivity() {
		m_xStartActivity = null;
		// Whichever of the two activities is destroyed last shuts the app down.
		if (m_xTabsActivity == null)
			Destroy();
	}

	/**************************************************************************
	 * TabsActivity
	 **************************************************************************/

	public void onCreateTabsActivity(TabsActivity p_xActivity) {
		m_xTabsActivity = p_xActivity;
		// Builds tabs at once if tab data arrived before this activity existed.
		UpdateTabs();
	}

	public void onDestroyTabsActivity() {
		m_xTabsActivity = null;
		if (m_xStartActivity == null)
			Destroy();
	}

	/**************************************************************************
	 * Utility
	 **************************************************************************/

	public StartActivity getStartActivity() {
		return m_xStartActivity;
	}

	public TabsActivity getTabsActivity() {
		return m_xTabsActivity;
	}

	public static PowerGridApp Get() {
		return ms_xInst;
	}

	public static Settings GetSettings() {
		return m_xSettings;
	}

	public Typeface GetFontDefault() {
		// Fonts are loaded lazily on first use and cached for the rest of the process.
		if (m_xFntDef == null) {
			m_xFntDef = Typeface.createFromAsset(getAssets(),  "fonts/EurostileLTStd-Demi.otf");
		}
		return m_xFntDef;
	}

	public Typeface GetFontDefaultB() {
		if (m_xFntDefB == null) {
			m_xFntDefB = Typeface.createFromAsset(getAssets(),  "fonts/EurostileLTStd-Bold.otf");
		}
		return m_xFntDefB;
	}


	/**************************************************************************
	 * Fragments/Alerts
	 **************************************************************************/

	private DialogFragment m_xMsgBox;
	
	/**
	 * The limit starts at 2 and gains one for each of the ten purchased tab flags that is set,
	 * giving a range of 2 to 12. For example, flags 1 and 4 set yield 4.
	 */
	public int UpdateCustomGridLimit() {
		m_iCustomGridLimit = 2;
		if (m_xSettings.GetB("product.tabs.1")) m_iCustomGridLimit++;
		if (m_xSettings.GetB("product.tabs.2")) m_iCustomGridLimit++;
		if (m_xSettings.GetB("product.tabs.3")) m_iCustomGridLimit++;
		if (m_xSettings.GetB("product.tabs.4")) m_iCustomGridLimit++;
		if (m_xSettings.GetB("product.tabs.5")) m_iCustomGridLimit++;
		if (m_xSettings.GetB("product.tabs.6")) m_iCustomGridLimit++;
		if (m_xSettings.GetB("product.tabs.7")) m_iCustomGridLimit++;
		if (m_xSettings.GetB("product.tabs.8")) m_iCustomGridLimit++;
		if (m_xSettings.GetB("product.tabs.9")) m_iCustomGridLimit++;
		if (m_xSettings.GetB("product.tabs.10")) m_iCustomGridLimit++;
		return m_iCustomGridLimit;
	}

	public int GetCustomGridLimit() {
		return m_iCustomGridLimit;
	}

	public void dismissMsgBox() {
    	if (m_xMsgBox != null) {
    		m_xMsgBox.dismiss();
    		m_xMsgBox = null;
    	}
	}

	/**
	 * Shows the new dialog on the StartActivity, which must exist. The old one is dismissed before
	 * the field is overwritten, so dismissMsgBox never closes the dialog that was just shown.
	 */
	public void showMsgBox(final DialogFragment p_xMsgBox, final String p_sTag) {

		p_xMsgBox.show(getStartActivity().getSupportFragmentManager(), p_sTag);
    	dismissMsgBox();
		m_xMsgBox = p_xMsgBox;
	}

	/**************************************************************************
	 * Protocol
	 **************************************************************************/

	public void DoConnect(final String p_sServer) {
		// Only one socket is kept, so any existing connection is closed first, which also finishes
		// an open TabsActivity.
		if (m_xWebSock != null) Disconnect();
		
		// Flags the next Tabs update as the first one for this connection, so UpdateTabs restores
		// the saved tab instead of keeping the current selection.
		m_bNewConnection = true;
		String sSrv = "http://" + p_sServer + ":" + ServerFinder.PortTCP;
		// Resource requests go to the same host and port as the socket.
		ResourceMgr.Get().SetHost(sSrv);
		m_xWebSock = new WebSocketClient(Util.Str2URI(sSrv), this, null);
		m_xWebSock.connect();
	}

	/** WebSocketClient.Handler */
	@Override
	public void OnConnect() {
		String sCon = GetConnectString();
		m_xWebSock.send(sCon);
	}

	public String GetConnectString() {
		// Screen height in blocks, minus one block. Example: height 1920 with block size 270 gives
		// (1920-270)/270 ≈ 6.11.
		double dHB = (double)(m_iScreenH - m_iBlockSize) / m_iBlockSize;
		return "Connect?n=" + Util.URLEncode(m_sDevName) + "&t=" + Util.URLEncode(m_sDevID) + "&d=" + Util.URLEncode(m_sDevDesc) + "&v=" + Util.URLEncode(m_sDevVer) + "&hb=" + dHB;
	}

	@Override
	public void OnMessage(String message) {
		Log.e(TAG, "WebSocket Message: " + message);
	}	

	/**
	 * Binary frames carry a query part and an optional JSON body separated by a NUL byte. For
	 * example, "View?t=3\0{...}" yields function "View", the parameter t="3" and the parsed JSON.
	 */
	@Override
	public void OnMessage(byte[] data) {

		// Split off query string and data (if any)

		String sRQ = new String(data);
		String[] asRQ = sRQ.split("\0");		
		String sFunc = asRQ[0];
		String sMessage;
		if (asRQ.length > 1) sMessage = asRQ[1];
		else sMessage = null;

		// Extract function and parameters into hash

		String[] asParams = sFunc.split("\\?");		
		sFunc = asParams[0];
		String sParams;
		if (asParams.length > 1) sParams = asParams[1];
		else sParams = "";
		// With no query, sParams is empty and the map holds a single empty key, so
		// hParams.get("t") is null and Integer.parseInt throws NumberFormatException.
		asParams = sParams.split("&");
		HashMap<String, String> hParams = new HashMap<String, String>();
		for (int i = 0; i < asParams.length; ++i) {
			String[] asP = asParams[i].split("=");
			String sName = asP[0];
			String sValue = Util.URLDecode(asP.length > 1 ? asP[1] : "");
			hParams.put(sName, sValue);
		}

		JSONObject xData;
		if (sMessage != null) xData = Util.ParseJSON(sMessage);
		else xData = null;

		// Connect response

		if (sFunc.equals("Connect") && xData != null) {
			StartActivity pa = getStartActivity();
			String sError = xData.optString("error");
			if (sError != null && sError.length() > 0) {
				// Pairing and activation problems get dedicated dialogs, and any other error text
				// is shown in a plain alert on the StartActivity.
				if (sError.equals("Not Paired")) {
					showMsgBox(new FragmentDialogNotPaired(), "dialog_notpaired");
				} else if (sError.equals("Not Active")) {
					showMsgBox(new FragmentDialogNotActive(), "dialog_notactive");
				} else {
					String sReason = getString(R.string.service_connection_lost) + " Error: " + sError;
					AlertDialog msgBox = new AlertDialog.Builder(pa).create();
					msgBox.setTitle("Host connection failed");
					msgBox.setMessage(sReason);
					msgBox.setCancelable(true);
					msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (Message)null);
					msgBox.show();
				}
			} else {
				// Without an error, the TabsActivity opens only if the host reports connected. Any
				// pending dialog, such as the pairing prompt, is closed either way.
				if (xData.optBoolean("connected", false)) {
					pa.startActivity(new Intent(PowerGridApp.this, TabsActivity.class));
				}

				dismissMsgBox();
			}
		// Tabs information
		} else if (sFunc.equals("Tabs") && xData != null) {
			// Tab data is kept so that a TabsActivity created later can build its tabs from it
			// through onCreateTabsActivity.
			m_xDataTabs = xData;
			UpdateTabs();
		// Control information
		} else if (sFunc.equals("View") && xData != null) {
			int iTab;
			try {
				// A missing or non-numeric tab index drops the frame.
				iTab = Integer.parseInt(hParams.get("t"));
			} catch (NumberFormatException e) {
				Log.e(TAG, "WebSocket Invalid Message: " + asRQ[0]);
				return;
			}
			TabsActivity ta = getTabsActivity();
			if (ta == null) {
				Log.e(TAG, "TabsActivity lost, closing connection.");
				// Control data with no TabsActivity to show it ends the session.
				Disconnect();
			} else {
				ta.InitCtrls(iTab, xData);
			}
		// Tab change notification
		} else if (sFunc.equals("ChangeView")) {
			try {
				final int iTab = Integer.parseInt(hParams.get("t"));
				// Host-driven tab change. Any failure, including a missing parameter or no
				// TabsActivity, is ignored.
				SwitchTab(iTab);
			} catch (Exception e) { }	// Ignore failures to switch tab
		// New Pairing
		} else if (sFunc.equals("PairPending")) {
			showMsgBox(new FragmentDialogPairing(), "dialog_pairing");
		// Unhandled
		} else {
			Log.e(TAG, "WebSocket Unhandeled Message: " + asRQ[0] + " D: " + (xData != null ? xData.toString() : ""));
		}
	}
	
	/**
	 * Requires an open socket. DoConnect checks for this before calling, while the View branch
	 * calls it whenever control data arrives.
	 */
	public void Disconnect() {
		m_xWebSock.disconnect();
		m_xWebSock.Shutdown();
		m_xWebSock = null;
		TabsActivity xTA = getTabsActivity();
		if (xTA != null) {
			xTA.finish();
		}
	}

	@Override
	public void OnDisconnect(int code, String reason) {
		Log.d(TAG, "WebSocket Disconnect: " + code + " " + reason);
		int iResId = R.string.toast_connection_lost;	// Connection lost unless code is 0
		// Code 0 means the host closed the link cleanly, and any other code is reported as a lost
		// connection.
		if (code == 0) iResId = R.string.toast_host_closed;	// Clean close from host end
		TabsActivity xTA = getTabsActivity();
		if (xTA != null) {
			Toast toast = Toast.makeText(this, iResId, Toast.LENGTH_SHORT);
			toast.show();
			xTA.finish();
		}
		// Clearing the tab data makes UpdateTabs a no-op until the next Tabs frame arrives.
		m_xDataTabs = null;
	}

	@Override
	public void OnError(Exception error) {
		Log.d(TAG, "WebSocket Error: " + error.toString());
		// Only socket-level errors close the tabs screen, and other errors are just logged.
		if (error instanceof SocketException) {
			TabsActivity xTA = getTabsActivity();
			if (xTA != null) {
				Toast toast = Toast.makeText(this, R.string.toast_connection_lost, Toast.LENGTH_SHORT);
				toast.show();
				xTA.finish();
			}
		}
	}

	public void UpdateTabs() {
		if (m_xDataTabs != null) {
			TabsActivity ta = getTabsActivity();
			if (ta != null) {
				String sSelectedTab = null;				
				// On the first update after connecting, the stored tab name is restored if the
				// "lastTab" setting is on. Later updates keep the current selection, read before
				// Init rebuilds the tabs.
				if (m_bNewConnection) {
					if (GetSettings().GetB("lastTab")) {
						sSelectedTab = GetSettings().GetS("storeLastTab");
					}
					m_bNewConnection = false;
				} else {
					sSelectedTab = ta.getSelectedTabFullName();
				}
				ta.Init(m_xDataTabs);
				SwitchTab(sSelectedTab);
			}
		}
	}
	
	/**
	 * Both overloads need a live TabsActivity. They select the tab and then request its contents
	 * from the host.
	 */
	public void SwitchTab(final int p_iIdx) {
		final TabsActivity ta = getTabsActivity();
		ta.ActivateTab(p_iIdx);
		GetView();
	}
	
	public void SwitchTab(final String p_sFullName) {
		Log.v(TAG, "SwitchTab: " + p_sFullName);
		final TabsActivity ta = getTabsActivity();
		ta.ActivateTab(p_sFullName);
		GetView();
	}
	
	public void GetView() {
		TabsActivity ta = getTabsActivity();
		int iV = ta.getSelectedTabIdx();
		// Index -1 is still requested from the host but is not stored. Only a real tab index
		// updates "storeLastTab", which UpdateTabs reads on the next connection.
		if (iV >= -1) {
			String sMsg = "View?t=" + iV + "&r=0";
			SendMsg(sMsg);
			if (iV > -1) {
				String sTabName = ta.getSelectedTabFullName();
				GetSettings().Put("storeLastTab", sTabName);	
			}
		}
	}

	// Send MM control message to server
	public void SendMM(int p_iID, final String p_sName, int p_iX, int p_iY) {
		String sMsg = "MM?id=" + p_iID + "&type=" + p_sName + "&x=" + p_iX + "&y=" + p_iY;
		SendMsg(sMsg);
	}

	// Send ST control message with text to server
	public void SendST(int p_iID, final String p_sText) {
		String sMsg = "ST?id=" + p_iID + "&t=" + Util.URLEncode(p_sText);
		Get().SendMsg(sMsg);
	}

	// Send CM message to server
	public void SendCM(int p_iID, final String p_sMsg) {
		String sMsg = "CM?id=" + p_iID + "&m=" + Util.URLEncode(p_sMsg);
		Get().SendMsg(sMsg);
	}
	
	// Send raw text message to server.
	private void SendMsg(final String p_sMsg) {
		// Messages sent while no socket is open are silently dropped.
		if (m_xWebSock != null) {
			m_xWebSock.send(p_sMsg);
		}
	}

	public void Log(final String p_sMsg) {
		// Forwards a log line to the host as a URL-encoded "log" request.
		SendMsg("log?t=" + Util.URLEncode(p_sMsg));
	}
}
