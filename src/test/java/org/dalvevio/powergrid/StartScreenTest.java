/*
 * Tests the start screen under Robolectric: a UDP scan for hosts, entering a host by hand, the
 * last-host button and its refresh, Go and auto-connect, the help offer after repeated attempts,
 * the active flag, and the ServerFinder helpers for host checks, broadcast address and /GetInfo
 * parsing. Most tests go through start(), which can start the PC host, sets a loopback device and
 * the stored settings, and waits for the Go button. connects() reads the host's received messages,
 * so it needs m_xHost set first. Servers go into the fields so that tearDown stops them even after
 * a failed assertion.
 */
package org.dalvevio.powergrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import org.dalvevio.stubs.PcHost;
import org.dalvevio.stubs.VendorSite;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartScreenTest {
	/**
	 * The PC host started by a test, or null; a test that stops it early sets it to null so
	 * tearDown does not stop it twice.
	 */
	private PcHost m_xHost;
	/**
	 * The vendor site started by a test, or null.
	 */
	private VendorSite m_xSite;

	@After
	public void tearDown() {
		if (m_xHost != null) m_xHost.stop();
		if (m_xSite != null) m_xSite.stop();
	}

	@Test
	public void scanListsEachHostReplyAndConnectsToTheChosenOne() throws Exception {
		// The host runs and no address is stored, so connecting can only come from the scan.
		StartActivity xSA = start(true, "", false).get();
		FragmentTabStart xTab = (FragmentTabStart) xSA.getSupportFragmentManager().findFragmentByTag("start");
		// The finder is private in the tab and is read by reflection, so its socket field can be
		// polled.
		ServerFinder xSF = ReflectionHelpers.getField(xTab, "m_xServerFinder");
		// hosts reply once the scan listens; the first reply has too few fields
		Thread xReplies = new Thread(() -> {
			try (DatagramSocket xS = new DatagramSocket()) {
				// Polls up to 5000 times with 1 ms sleeps until the finder's socket exists, so no
				// reply is sent before the scan listens and is lost.
				for (int i = 0; i < 5000 && xSF.m_xDsock == null; i++) Thread.sleep(1);
				// The first reply has three words and the second four; only the four-word one
				// appears in the list checked below.
				for (String s : new String[] { "RCP Short 1.0", "RCP SamplePC 1.0 4711" }) {
					xS.send(new DatagramPacket(s.getBytes(), s.length(), InetAddress.getLoopbackAddress(), ServerFinder.PortUDP));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		xReplies.start();
		xSA.findViewById(R.id.btnScan).performClick();
		// The 6000 ms cap keeps a stuck sender from hanging the test.
		xReplies.join(6000);
		// the scan ends by itself and frees its socket
		assertTrue(Phone.idleUntil(() -> xSF.m_xDsock == null, 3000));
		AlertDialog xDlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(xSA.getString(R.string.select_host_to_connect), shadowOf(xDlg).getTitle().toString());
		// Item 0 is always manual entry; each valid reply adds its name and sender address, here
		// the loopback address.
		assertEquals("[Enter IP Address, SamplePC 127.0.0.1]", Arrays.toString(shadowOf(xDlg).getItems()));
		// Choosing item 1 takes the listed host, which must then receive the app's Connect
		// message.
		shadowOf(xDlg).clickOnItem(1);
		assertTrue(connects(5000));
	}

	@Test
	public void enterHostConnectsOnGoAndNotOnEmptyOkOrCancel() throws Exception {
		StartActivity xSA = start(true, "", false).get();
		DialogFragment xDlg = enterHost(xSA);
		xDlg.getView().findViewById(R.id.btn_ok).performClick();
		// OK with an empty field must not connect; 500 ms is the window in which a connect would
		// show.
		assertFalse(connects(500));
		xDlg = enterHost(xSA);
		((EditText) xDlg.getView().findViewById(R.id.txt_host)).setText("127.0.0.1");
		xDlg.getView().findViewById(R.id.btn_cancel).performClick();
		Phone.idle(100);
		// Cancel must remove the dialog fragment even though an address was typed.
		assertNull(xSA.getSupportFragmentManager().findFragmentByTag("dialog_enterhost"));
		assertFalse(connects(500));
		// A cancelled entry also stores nothing, so serverAddr keeps its empty value.
		assertEquals("", PowerGridApp.GetSettings().GetS("serverAddr"));
		EditText xTxt = (EditText) enterHost(xSA).getView().findViewById(R.id.txt_host);
		xTxt.setText("127.0.0.1");
		// The GO editor action confirms like OK, connects, and stores the typed address.
		xTxt.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertTrue(connects(5000));
		assertEquals("127.0.0.1", PowerGridApp.GetSettings().GetS("serverAddr"));
	}

	@Test
	public void lastHostIsRefreshedWhileTheTabIsShownAndConnectsOnTap() throws Exception {
		ActivityController<StartActivity> xStart = start(false, "127.0.0.1", false);
		StartActivity xSA = xStart.get();
		TextView xDesc = (TextView) xSA.findViewById(R.id.btnLastTextDesc);
		String sOnline = "127.0.0.1 - Sample panel for tests";
		// no host answers yet
		assertTrue(Phone.idleUntil(() -> xDesc.getText().toString().equals(xSA.getString(R.string.but_last_empty)), 5000));
		assertLastOnline(xSA, false);
		m_xHost = PcHost.start(new File(Phone.STUBS, "panel"), false);
		// Advancing the main looper's clock by 5 s lets any delayed refresh posted by the tab run
		// against the now running host.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(Phone.idleUntil(() -> xDesc.getText().toString().equals(sOnline), 5000));
		assertEquals("SamplePC", ((TextView) xSA.findViewById(R.id.btnLastTextHost)).getText().toString());
		assertLastOnline(xSA, true);
		xSA.findViewById(R.id.btnLast).performClick();
		assertTrue(connects(5000));
		// a stopped tab asks no more
		xStart.pause().stop();
		m_xHost.stop();
		m_xHost = null;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Phone.idle(1000);
		assertEquals(sOnline, xDesc.getText().toString());
	}

	@Test
	public void goConnectsToTheStoredHost() throws Exception {
		StartActivity xSA = start(true, "127.0.0.1", false).get();
		// A stored address without auto-connect must not connect on its own within 300 ms; only Go
		// does.
		assertFalse(connects(300));
		xSA.findViewById(R.id.btnGo).performClick();
		assertTrue(connects(5000));
	}

	@Test
	public void autoConnectConnectsToTheStoredHostAtStart() throws Exception {
		start(true, "127.0.0.1", true);
		assertTrue(connects(5000));
		// the host's answer comes a little after its Connect message
		Intent xI = Phone.started(5000);
		assertNotNull(xI);
		assertEquals(TabsActivity.class.getName(), xI.getComponent().getClassName());
	}

	@Test
	public void everyThirdConnectAttemptOffersHelpAndYesShowsTheHelpPage() throws Exception {
		// The vendor site provides the menu, and the test waits for its two items so the HELP tab
		// exists for the Yes answer.
		m_xSite = VendorSite.start(new File(Phone.STUBS, "vendor"), 80);
		StartActivity xSA = start(false, "", false).get();
		assertTrue(Phone.idleUntil(() -> StartActivity.getMenuBarClient().getAllItems().size() == 2, 10000));
		View xGo = xSA.findViewById(R.id.btnGo);
		// No host runs and no address is stored, so each click is a failed attempt; two give no
		// dialog and the third shows the help offer.
		xGo.performClick();
		xGo.performClick();
		assertNull(ShadowDialog.getLatestDialog());
		xGo.performClick();
		Dialog xDlg = ShadowDialog.getLatestDialog();
		assertTrue(xDlg.isShowing());
		assertNotNull(xDlg.findViewById(R.id.dialog_help_tvHeader));
		xDlg.findViewById(R.id.dialog_help_btn_no).performClick();
		assertFalse(xDlg.isShowing());
		// Three more attempts after No bring a new dialog, so the offer comes on every third
		// attempt and not only once.
		for (int i = 0; i < 3; i++) xGo.performClick();
		Dialog xDlg2 = ShadowDialog.getLatestDialog();
		assertNotSame(xDlg, xDlg2);
		xDlg2.findViewById(R.id.dialog_help_btn_yes).performClick();
		assertFalse(xDlg2.isShowing());
		FragmentManager xFM = xSA.getSupportFragmentManager();
		assertTrue(Phone.idleUntil(() -> xFM.findFragmentByTag("HELP") != null && xFM.findFragmentByTag("HELP").getView() != null, 2000));
		// Yes must open the HELP tab, whose WebView loads the help page of the vendor site.
		assertEquals("http://www.vendor.example/help.html", shadowOf(((FragmentTab) xFM.findFragmentByTag("HELP")).getView()).getLastLoadedUrl());
	}

	@Test
	public void startScreenIsActiveWhileResumed() throws Exception {
		ActivityController<StartActivity> xStart = start(false, "", false);
		assertTrue(xStart.get().IsActive());
		xStart.pause();
		assertFalse(xStart.get().IsActive());
		xStart.resume();
		assertTrue(xStart.get().IsActive());
	}

	@Test
	public void isDalvevioServerMatchesEachGivenField() throws Exception {
		m_xHost = PcHost.start(new File(Phone.STUBS, "panel"), false);
		ServerFinder xSF = new ServerFinder(null, null);
		// An empty or null field does not block a match, while a name or number differing from the
		// host's (OtherPC, 4712) makes the check fail.
		assertTrue(xSF.IsDalvevioServer("127.0.0.1", new StringBuilder("SamplePC"), new StringBuilder(), new StringBuilder("4711")));
		assertTrue(xSF.IsDalvevioServer("127.0.0.1", null, null, null));
		assertFalse(xSF.IsDalvevioServer("127.0.0.1", new StringBuilder("OtherPC"), null, null));
		assertFalse(xSF.IsDalvevioServer("127.0.0.1", null, null, new StringBuilder("4712")));
		m_xHost.stop();
		m_xHost = null;
		// With the host stopped the same check fails, so it asks the live host and keeps no
		// earlier answer.
		assertFalse(xSF.IsDalvevioServer("127.0.0.1", null, null, null));
	}

	@Test
	public void broadcastAddressComesFromWifiAddressAndNetmask() throws Exception {
		Application xApp = Phone.device("192.168.1.20", "255.255.240.0");
		ServerFinder xSF = new ServerFinder(xApp, null);
		assertEquals("192.168.1.20", ServerFinder.FormatIP(xSF.GetLocalIpAddress(false)));
		assertEquals("192.168.15.255", ServerFinder.FormatIP(xSF.GetLocalIpAddress(true)));
	}

	@Test
	public void getInfoAnswerNeedsTwoLinesAndThreeFields() throws Exception {
		// One line gives null, a second line with two fields gives null, and three fields come
		// back in order.
		assertNull(getInfo("OK 1.0\n"));
		assertNull(getInfo("OK 1.0\nSamplePC 4711\n"));
		assertEquals("[SamplePC, Sample_panel, 4711]", Arrays.toString(getInfo("OK 1.0\nSamplePC Sample_panel 4711\n")));
	}

	/** Starts the host if asked, stores the settings a returning user has, and starts the app. */
	private ActivityController<StartActivity> start(boolean p_bHost, String p_sAddr, boolean p_bAuto) throws Exception {
		// Sets the host up before the app starts, so a stored address can be reached at once.
		if (p_bHost) m_xHost = PcHost.start(new File(Phone.STUBS, "panel"), false);
		Phone.device("127.0.0.1", "255.0.0.0");
		Phone.returningUser(p_sAddr, p_bAuto).commit();
		ActivityController<StartActivity> xStart = Phone.start();
		// Waits up to 2 s for the layout to have the Go button, so callers can click at once.
		assertTrue(Phone.idleUntil(() -> xStart.get().findViewById(R.id.btnGo) != null, 2000));
		return xStart;
	}

	/** Runs the phone until the host has the app's Connect message, for at most p_iMs. */
	private boolean connects(long p_iMs) {
		// The predicate reads m_xHost each round, so a host must have been started and still be
		// set when this runs.
		return Phone.idleUntil(() -> m_xHost.messages().stream().anyMatch(s -> s.startsWith("Connect?")), p_iMs);
	}

	/** Opens the host dialog through the scan and its first item. */
	private static DialogFragment enterHost(StartActivity p_xSA) {
		p_xSA.findViewById(R.id.btnScan).performClick();
		// Item 0 of the scan list is manual entry, so this works whether or not any host replies.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		FragmentManager xFM = p_xSA.getSupportFragmentManager();
		// Waits until the fragment also has its view, so callers can find its field and buttons.
		assertTrue(Phone.idleUntil(() -> xFM.findFragmentByTag("dialog_enterhost") != null && xFM.findFragmentByTag("dialog_enterhost").getView() != null, 2000));
		return (DialogFragment) xFM.findFragmentByTag("dialog_enterhost");
	}

	private static void assertLastOnline(StartActivity p_xSA, boolean p_bOnline) {
		ImageView xIcon = (ImageView) p_xSA.findViewById(R.id.btnLastIcon);
		// Online shows the on icon, a visible arrow and a clickable button; offline shows the off
		// icon, an invisible arrow and a button that cannot be clicked.
		assertEquals(p_bOnline ? R.drawable.icon_comp_on : R.drawable.icon_comp_off, shadowOf(xIcon.getDrawable()).getCreatedFromResId());
		assertEquals(p_bOnline ? View.VISIBLE : View.INVISIBLE, p_xSA.findViewById(R.id.btnLastArrow).getVisibility());
		assertEquals(p_bOnline, p_xSA.findViewById(R.id.btnLast).isClickable());
	}

	/** What the app reads from a host whose /GetInfo answers this text. */
	private static String[] getInfo(String p_sAnswer) throws Exception {
		HttpServer xS = HttpServer.create(new InetSocketAddress(ServerFinder.PortTCP), 0);
		xS.createContext("/GetInfo", x -> {
			// The length from String.length equals the byte count only for ASCII text, which every
			// answer used here is.
			x.sendResponseHeaders(200, p_sAnswer.length());
			x.getResponseBody().write(p_sAnswer.getBytes());
			x.close();
		});
		xS.start();
		try {
			return new ServerFinder(null, null).GetServerInfoFromAddress("127.0.0.1");
		} finally {
			// stop(0) frees the port at once, so the next call can bind it again.
			xS.stop(0);
		}
	}
}
