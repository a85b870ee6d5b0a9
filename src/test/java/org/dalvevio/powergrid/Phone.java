package org.dalvevio.powergrid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.codebutler.android_websockets.WebSocketClient;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone under Robolectric, for the start run and the tests: a device with an ANDROID_ID and a
 * connected Wi-Fi network, the app started from its launcher activity, the activities it asks for
 * launched in turn, and bounded waits on the main looper.
 */
public class Phone {
	public static final File STUBS = new File(System.getProperty("stubs.dir", "stubs"));

	/**
	 * Gives the device its ANDROID_ID, a connected Wi-Fi network and that network's address and
	 * netmask. Tests run with a lazy application, so this comes before the app reads any of it.
	 */
	public static Application device(String p_sIP, String p_sMask) throws Exception {
		// Each test is a new process of the app: its singletons and counters start afresh.
		ReflectionHelpers.setStaticField(ResourceMgr.class, "ms_xInst", null);
		ReflectionHelpers.setStaticField(FragmentTabStart.class, "connectCounter", 0);
		android.provider.Settings.Secure.putString(null, android.provider.Settings.Secure.ANDROID_ID, "5f1e0c2a9b7d4e13");
		Application xApp = RuntimeEnvironment.getApplication();
		ConnectivityManager xCM = (ConnectivityManager) xApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo xWifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		shadowOf(xCM).setNetworkInfo(ConnectivityManager.TYPE_WIFI, xWifi);
		shadowOf(xCM).setActiveNetworkInfo(xWifi);
		for (NetworkInfo xNI : xCM.getAllNetworkInfo()) {
			ReflectionHelpers.setField(xNI, "mTypeName", xNI.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		WifiManager xWM = (WifiManager) xApp.getSystemService(Context.WIFI_SERVICE);
		WifiInfo xInfo = ShadowWifiInfo.newInstance();
		shadowOf(xInfo).setInetAddress(InetAddress.getByName(p_sIP));
		shadowOf(xWM).setConnectionInfo(xInfo);
		DhcpInfo xDhcp = new DhcpInfo();
		xDhcp.netmask = LittleEndian(p_sMask);
		shadowOf(xWM).setDhcpInfo(xDhcp);
		return xApp;
	}

	/** Ends the app's host link, as the end of its process would, so no callback reaches the next test. */
	public static void closeLink() {
		WebSocketClient xWS = PowerGridApp.Get() == null ? null : ReflectionHelpers.getField(PowerGridApp.Get(), "m_xWebSock");
		if (xWS != null) xWS.Shutdown();
	}

	/** An address as Android's Wi-Fi service gives it: first byte lowest. */
	static int LittleEndian(String p_sIP) throws Exception {
		byte[] a = InetAddress.getByName(p_sIP).getAddress();
		return (a[0] & 0xFF) | (a[1] & 0xFF) << 8 | (a[2] & 0xFF) << 16 | (a[3] & 0xFF) << 24;
	}

	/** The settings a returning user has: the host to connect to, and auto-connect; commit them. */
	public static SharedPreferences.Editor returningUser(String p_sHost, boolean p_bAutoConnect) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PGApp", 0).edit()
				.putString("serverAddr", p_sHost).putBoolean("autoConnect", p_bAutoConnect);
	}

	/** Starts the launcher activity as the phone does. */
	public static ActivityController<StartActivity> start() {
		return Robolectric.buildActivity(StartActivity.class).setup();
	}

	/** Runs the main looper, with its clock, for about p_iMs of real time. */
	public static void idle(long p_iMs) {
		idleUntil(() -> false, p_iMs);
	}

	/** Runs the main looper until the condition holds, for at most p_iMs; says whether it held. */
	public static boolean idleUntil(BooleanSupplier p_xCond, long p_iMs) {
		long iEnd = System.currentTimeMillis() + p_iMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (p_xCond.getAsBoolean()) return true;
			if (System.currentTimeMillis() > iEnd) return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** The activity the app asked to start last, or null; the request is taken. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The next activity the app asks to start, waiting for it for at most p_iMs; null if none. */
	public static Intent started(long p_iMs) {
		Intent[] xI = new Intent[1];
		return idleUntil(() -> (xI[0] = nextStarted()) != null, p_iMs) ? xI[0] : null;
	}

	/** Launches what the app asked for, waiting for the request, and stops the activity in front. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> p_xClass, ActivityController<?> p_xFront, long p_iMs) {
		Intent xI = started(p_iMs);
		if (xI == null) return null;
		if (!xI.getComponent().getClassName().equals(p_xClass.getName())) throw new AssertionError("started " + xI);
		if (p_xFront != null) p_xFront.pause().stop();
		return Robolectric.buildActivity(p_xClass, xI).setup();
	}

	/** The first view of that class in a view tree that meets the condition, or null. */
	public static <T extends View> T find(View p_xV, Class<T> p_xClass, Predicate<T> p_xCond) {
		if (p_xClass.isInstance(p_xV) && p_xCond.test(p_xClass.cast(p_xV))) return p_xClass.cast(p_xV);
		for (int i = 0; p_xV instanceof ViewGroup && i < ((ViewGroup) p_xV).getChildCount(); i++) {
			T x = find(((ViewGroup) p_xV).getChildAt(i), p_xClass, p_xCond);
			if (x != null) return x;
		}
		return null;
	}

	/** The texts shown in a view tree, one a line. */
	public static String texts(View p_xView) {
		StringBuilder sb = new StringBuilder();
		if (p_xView.isShown() && p_xView instanceof TextView && ((TextView) p_xView).getText().length() > 0) {
			sb.append(((TextView) p_xView).getText()).append('\n');
		}
		if (p_xView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) p_xView).getChildCount(); i++) sb.append(texts(((ViewGroup) p_xView).getChildAt(i)));
		}
		return sb.toString();
	}
}
