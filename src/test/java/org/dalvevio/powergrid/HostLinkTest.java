/*
 * Exercises the app's link to a stub PC host under Robolectric, end to end. Each test starts a
 * PcHost that serves a panel folder and seeds Phone with a Wi-Fi device and a returning user who
 * auto-connects. It then lets the start screen launch the tabs screen and checks the messages the
 * host received and the views built from what the host pushes. Helpers find the tab dock, the
 * pane, and controls or elements by their m_iID. Assertions poll the main looper with bounded
 * waits, because replies appear only after the looper has run.
 */
package org.dalvevio.powergrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.dalvevio.stubs.PcHost;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HostLinkTest {
	/**
	 * Each test gets a fresh folder that JUnit deletes afterwards, so a test can serve a panel
	 * with its own connect.json.
	 */
	@Rule
	public TemporaryFolder m_xTmp = new TemporaryFolder();
	private PcHost m_xHost;
	private ActivityController<StartActivity> m_xStart;
	private ActivityController<TabsActivity> m_xTabs;
	/**
	 * Written to the "lastTab" setting in start. With true, the stored name "Custom Grid 2" makes
	 * the first request View?t=2. The test that clears it before tabs() gets View?t=0 even though
	 * "Settings" is stored.
	 */
	private boolean m_bLastTab = true;

	@After
	public void stopHost() {
		Phone.closeLink();
		// m_xHost stays null if PcHost.start threw, so the check keeps that failure from being
		// hidden behind a NullPointerException.
		if (m_xHost != null) m_xHost.stop();
	}

	/** The host serving p_xPanel, and the app started by a returning user who auto-connects. */
	private void start(File p_xPanel, String p_sLastTab) throws Exception {
		m_xHost = PcHost.start(p_xPanel, false);
		Phone.device("127.0.0.1", "255.0.0.0");
		// commit writes the settings synchronously, so they are in place before StartActivity
		// reads them on creation.
		Phone.returningUser("127.0.0.1", true).putBoolean("lastTab", m_bLastTab).putString("storeLastTab", p_sLastTab).commit();
		// With autoConnect set, the start screen connects on its own and asks for TabsActivity,
		// which launchTabs then waits for.
		m_xStart = Phone.start();
	}

	private TabsActivity tabs(String p_sLastTab) throws Exception {
		start(new File(Phone.STUBS, "panel"), p_sLastTab);
		return launchTabs();
	}

	private TabsActivity launchTabs() {
		// Waits up to 5 s for the app's request for TabsActivity, then pauses and stops the start
		// screen as the tabs screen comes to the front.
		m_xTabs = Phone.launch(TabsActivity.class, m_xStart, 5000);
		return m_xTabs.get();
	}

	/** The user leaves the tabs screen for the start screen. */
	private void back() {
		m_xTabs.pause().stop().destroy();
		m_xStart.restart().resume();
	}

	private static ViewGroup dock(TabsActivity p_xTA) {
		// The first child of scrVH holds one TabBtn per tab, in tab index order.
		return (ViewGroup) ((ViewGroup) p_xTA.findViewById(R.id.scrVH)).getChildAt(0);
	}

	private static ViewGroup pane(TabsActivity p_xTA) {
		// scrVV holds the view of the selected tab as its child.
		return (ViewGroup) p_xTA.findViewById(R.id.scrVV);
	}

	/** The control or element with that id in the view tree, or null. */
	private static View find(View p_xV, int p_iID) {
		// The search is depth-first and returns the first match in tree order. && binds tighter
		// than ||, so each instanceof pairs with its own cast.
		return Phone.find(p_xV, View.class, x -> x instanceof CtrlView && ((CtrlView) x).m_iID == p_iID || x instanceof LElement && ((LElement) x).m_iID == p_iID);
	}

	private static ImageView img(View p_xV, int p_iID, String p_sField) {
		View x = find(p_xV, p_iID);
		// Reads a private ImageView field by its name through reflection.
		return x == null ? null : ReflectionHelpers.getField(x, p_sField);
	}

	/** Whether the element shows its image. */
	private static boolean loaded(View p_xV, int p_iID) {
		// m_pxImgN gets a drawable only once the element's image has arrived.
		ImageView x = img(p_xV, p_iID, "m_pxImgN");
		return x != null && x.getDrawable() != null;
	}

	private static TextView label(View p_xV, int p_iID) {
		// Assumes the element exists and that its first child is its TextView; otherwise the cast
		// or null fails the test.
		return (TextView) ((ViewGroup) find(p_xV, p_iID)).getChildAt(0);
	}

	/** Runs the app until the host has received that message. */
	private boolean sent(String p_sMsg) {
		// The match is on the whole message, so "View?t=2&r=0" must equal a received message
		// exactly, not just be a prefix of one.
		return Phone.idleUntil(() -> m_xHost.messages().contains(p_sMsg), 3000);
	}

	private boolean shown(String p_sTag) {
		// Dialogs are looked up by fragment tag on the start screen. A fragment counts as shown
		// only while its dialog exists and is showing.
		DialogFragment x = (DialogFragment) m_xStart.get().getSupportFragmentManager().findFragmentByTag(p_sTag);
		return x != null && x.getDialog() != null && x.getDialog().isShowing();
	}

	@Test
	public void connectShowsTabDockAndStoredLastTabWithItsControls() throws Exception {
		// The space, parentheses and ampersand test URL encoding of n: "Tab 7 (x)&y" becomes
		// "Tab+7+%28x%29%26y".
		ShadowBuild.setModel("Tab 7 (x)&y");
		TabsActivity xTA = tabs("Custom Grid 2");
		// Connect is the first message, and its t value is the ANDROID_ID that Phone.device sets.
		assertEquals("Connect?n=Tab+7+%28x%29%26y&t=5f1e0c2a9b7d4e13&d=robolectric&v=1.0&hb=4.875", m_xHost.messages().get(0));
		ViewGroup xDock = dock(xTA);
		assertEquals(6, xDock.getChildCount());
		// The stored name "Custom Grid 2" belongs to button 2, whose label reads "Grid 2".
		assertEquals("Grid 2", ((TabBtn) xDock.getChildAt(2)).m_pxLblTitle.getText().toString());
		// Every button needs all four images, and they load after connecting, so the check is
		// polled.
		assertTrue(Phone.idleUntil(() -> {
			for (int i = 0; i < xDock.getChildCount(); i++) {
				TabBtn x = (TabBtn) xDock.getChildAt(i);
				if (x.m_pxImgBG.getDrawable() == null || x.m_pxImgN.getDrawable() == null || x.m_pxImgA.getDrawable() == null || x.m_pxImgOvl.getDrawable() == null) return false;
			}
			return true;
		}, 5000));
		assertTrue(sent("View?t=2&r=0"));
		assertEquals(2, xTA.getSelectedTabIdx());
		ViewGroup xPane = pane(xTA);
		// the tab's background (gbg) and its control
		assertTrue(Phone.idleUntil(() -> find(xPane, 302) != null && ((ViewGroup) xPane.getChildAt(0)).getChildAt(0).getBackground() != null, 3000));
		assertEquals("Grid 2\n", Phone.texts(xPane));
	}

	@Test
	public void connectAnswersShowTheirDialogsAndConnectedDismissesPairing() throws Exception {
		File xPanel = m_xTmp.newFolder();
		// The panel's connect.json supplies the host's answer to Connect, here the Not Paired
		// error.
		Files.write(new File(xPanel, "connect.json").toPath(), "{\"error\":\"Not Paired\"}".getBytes());
		start(xPanel, "");
		assertTrue(Phone.idleUntil(() -> shown("dialog_notpaired"), 5000));
		m_xHost.push("Connect {\"error\":\"Not Active\"}");
		// Each new Connect error replaces the previous dialog rather than stacking on it.
		assertTrue(Phone.idleUntil(() -> shown("dialog_notactive") && !shown("dialog_notpaired"), 3000));
		m_xHost.push("Connect {\"error\":\"Locked\"}");
		// Locked has no dialog fragment of its own; it produces a plain AlertDialog whose message
		// is service_connection_lost followed by " Error: Locked".
		assertTrue(Phone.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
		AlertDialog xAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(xAlert.isShowing());
		assertEquals("Host connection failed", shadowOf(xAlert).getTitle().toString());
		assertEquals(xAlert.getContext().getString(R.string.service_connection_lost) + " Error: Locked", shadowOf(xAlert).getMessage().toString());
		m_xHost.push("PairPending");
		assertTrue(Phone.idleUntil(() -> shown("dialog_pairing") && !shown("dialog_notactive"), 3000));
		m_xHost.push("Connect {\"connected\":true}");
		assertTrue(Phone.idleUntil(() -> !shown("dialog_pairing"), 3000));
		// nextStarted takes the request, so it is no longer pending after this call.
		assertEquals(TabsActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
	}

	@Test
	public void viewBuildsControlsAndElementsAsLaidOut() throws Exception {
		ViewGroup xPane = pane(tabs("Main"));
		assertTrue(Phone.idleUntil(() -> loaded(xPane, 131) && img(xPane, 101, "m_pxImgP") != null && img(xPane, 101, "m_pxImgP").getDrawable() != null, 5000));
		View xC = find(xPane, 13);
		// Bounds in pixels as left, top, right, bottom: control 13 spans 160 to 320 on both axes.
		assertArrayEquals(new int[] {160, 160, 320, 320}, new int[] {xC.getLeft(), xC.getTop(), xC.getRight(), xC.getBottom()});
		View xLE = find(xPane, 102);
		assertArrayEquals(new int[] {130, 20, 320, 60}, new int[] {xLE.getLeft(), xLE.getTop(), xLE.getRight(), xLE.getBottom()});
		// The m_pxImgP image is loaded but hidden.
		assertEquals(View.INVISIBLE, img(xPane, 101, "m_pxImgP").getVisibility());
		// Element 132 has "pid" 131 in the layout, so it sits inside element 131.
		assertEquals(131, ((LElement) find(xPane, 132).getParent()).m_iID);
		TextView xT = label(xPane, 132);
		assertEquals("Drag", xT.getText().toString());
		assertEquals(12f, xT.getTextSize(), 0);
		assertEquals(0xFFFFFFFF, xT.getCurrentTextColor());
		assertEquals(View.INVISIBLE, find(xPane, 133).getVisibility());

		// a new control whose scrolling element holds a child, with opacity and rotation from the start
		m_xHost.push("View?t=0 {\"14\":{\"y\":4,\"w\":4,\"h\":1,\"ly\":{\"141\":{\"rS\":[0,0,32,32],\"rD\":[0,0,640,160],\"cI\":2001,\"o\":0.5,\"r\":1.5707964,\"f\":8},"
				+ "\"142\":{\"pid\":141,\"rD\":[0,0,640,640],\"tf\":\"20,ff0000\",\"tx\":\"Long\"}}}}");
		// Traced: o 0.5 gives alpha 0.5 × 255 = 127.5, stored as 127; r 1.5707964 rad is about 90
		// degrees.
		assertTrue(Phone.idleUntil(() -> loaded(xPane, 141), 3000));
		assertEquals(127, img(xPane, 141, "m_pxImgN").getImageAlpha());
		assertEquals(90f, img(xPane, 141, "m_pxImgN").getRotation(), 0.01);
		m_xHost.push("View?t=0 {\"14\":{\"ly\":{\"141\":{\"st\":100}}}}");
		// The ScrollView is the grandparent of the child element 142.
		assertTrue(Phone.idleUntil(() -> ((ScrollView) find(xPane, 142).getParent().getParent()).getScrollY() == 50, 3000));
	}

	@Test
	public void partialViewMergesDropsListedElementsAndSweepsAbsentControls() throws Exception {
		ViewGroup xPane = pane(tabs("Main"));
		assertTrue(Phone.idleUntil(() -> loaded(xPane, 131), 5000));
		// 12 is hidden but kept, 13 drops 133 named under "ld" and updates 131 and 132, and
		// controls 10 and 11, absent from the frame, are removed.
		m_xHost.push("View?t=0 {\"12\":{\"v\":0},\"13\":{\"ld\":[\"133\"],\"ly\":{\"131\":{\"o\":0.5},\"132\":{\"tx\":\"Moved\"}}}}");
		// Only the removal of 10 is awaited; the other checks run right after the same frame.
		assertTrue(Phone.idleUntil(() -> find(xPane, 10) == null, 3000));
		assertNull(find(xPane, 11));
		assertNull(find(xPane, 133));
		assertEquals(View.INVISIBLE, find(xPane, 12).getVisibility());
		assertTrue(loaded(xPane, 131));
		// The image stays loaded while only its alpha changes.
		assertEquals(127, img(xPane, 131, "m_pxImgN").getImageAlpha());
		assertEquals("Moved", label(xPane, 132).getText().toString());
		// The frame sent only tx, so the text size of 12 is kept.
		assertEquals(12f, label(xPane, 132).getTextSize(), 0);
	}

	@Test
	public void tabButtonAndHostChangeViewSwitchTabsUnlessAnAlertShows() throws Exception {
		// Must be set before tabs(), because start writes it into the settings.
		m_bLastTab = false;
		TabsActivity xTA = tabs("Settings");
		ViewGroup xDock = dock(xTA), xPane = pane(xTA);
		assertTrue(sent("View?t=0&r=0"));
		assertTrue(Phone.idleUntil(() -> find(xPane, 10) != null, 3000));
		xDock.getChildAt(1).performClick();
		assertTrue(sent("View?t=1&r=0"));
		assertTrue(Phone.idleUntil(() -> find(xPane, 20) != null, 3000));
		// m_pxImgA becoming visible marks the clicked button as the active one.
		assertEquals(View.VISIBLE, ((TabBtn) xDock.getChildAt(1)).m_pxImgA.getVisibility());
		// The click stores the name of tab 1, "Custom Grid 1", as the last tab.
		assertEquals("Custom Grid 1", PowerGridApp.GetSettings().GetS("storeLastTab"));
		// A ChangeView pushed by the host switches tabs like a click: the app requests tab 5 and
		// stores its name, "Settings".
		m_xHost.push("ChangeView?t=5");
		assertTrue(sent("View?t=5&r=0"));
		assertTrue(Phone.idleUntil(() -> find(xPane, 60) != null, 3000));
		assertEquals("Settings", PowerGridApp.GetSettings().GetS("storeLastTab"));

		m_xHost.push("View?t=-1 @view_-1.json");
		// Tab -1 has its own view from GetTabView(-1), apart from the numbered tabs.
		assertTrue(Phone.idleUntil(() -> xTA.GetTabView(-1).getVisibility() == View.VISIBLE, 3000));
		xDock.getChildAt(2).performClick();
		Phone.idle(300);
		// While that view is visible, clicking a tab button leaves the selection at 5.
		assertEquals(5, xTA.getSelectedTabIdx());
		m_xHost.push("View?t=-1 {\"90\":{\"v\":0}}");
		// Hiding control 90 makes the whole view of tab -1 invisible.
		assertTrue(Phone.idleUntil(() -> xTA.GetTabView(-1).getVisibility() == View.INVISIBLE, 3000));
	}

	@Test
	public void newConnectClosesOldLinkAndHostCloseOrLossEndsTabs() throws Exception {
		tabs("");
		back();
		// btnGo connects again from the start screen, while the earlier link is still open.
		m_xStart.get().findViewById(R.id.btnGo).performClick();
		TabsActivity xTA = launchTabs();
		// Two Connect messages but a single open connection afterwards, so the second connect
		// closed the first link.
		assertEquals(2, m_xHost.messages().stream().filter(s -> s.startsWith("Connect?")).count());
		assertTrue(Phone.idleUntil(() -> m_xHost.connections() == 1, 3000));
		m_xHost.push("close");
		assertTrue(Phone.idleUntil(xTA::isFinishing, 3000));
		// A "close" frame from the host finishes the tabs screen with toast_host_closed.
		assertEquals(xTA.getString(R.string.toast_host_closed), ShadowToast.getTextOfLatestToast());

		back();
		m_xStart.get().findViewById(R.id.btnGo).performClick();
		TabsActivity xTA2 = launchTabs();
		// Stopping the host drops the link without a close frame, which gives
		// toast_connection_lost instead.
		m_xHost.stop();
		assertTrue(Phone.idleUntil(xTA2::isFinishing, 3000));
		assertEquals(xTA.getString(R.string.toast_connection_lost), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void framesWithoutPayloadOrWithBadTabAreIgnoredAndParamsDecoded() throws Exception {
		TabsActivity xTA = tabs("Main");
		ViewGroup xPane = pane(xTA);
		assertTrue(Phone.idleUntil(() -> find(xPane, 10) != null, 5000));
		// None of these four frames changes anything: "Tabs" has no payload, t=x is not a number,
		// the next has no parameters, and the last has t without a value.
		m_xHost.push("Tabs");
		m_xHost.push("View?t=x {\"10\":{\"v\":0}}");
		m_xHost.push("View {\"10\":{\"v\":0}}");
		m_xHost.push("View?r=0&t {\"10\":{\"v\":0}}");
		// a repeated name keeps its last value, and values are URL-decoded
		m_xHost.push("ChangeView?t=9&t=%31");
		// The last t wins and %31 decodes to "1", so tab 1 opens and its control 20 appears.
		assertTrue(Phone.idleUntil(() -> find(xPane, 20) != null, 3000));
		// The dock still has its 6 buttons after the bare "Tabs" frame.
		assertEquals(6, dock(xTA).getChildCount());
		assertEquals(View.VISIBLE, find(xTA.GetTabView(0), 10).getVisibility());
	}
}
