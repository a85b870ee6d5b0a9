/*
 * Tests the lock and purchase overlays on custom grid tabs and slot purchases through
 * PlayStoreActivity, with IabHelper driven through its test hooks. Each test gets a PcHost from
 * setUp, connects through auto-connect, and switches tabs with the dock buttons, waiting until the
 * tab's controls are in the pane. The grid limit is 2 plus one for each true product.tabs.N
 * setting; a custom tab whose index (ci in the comments) reaches the limit shows the lock overlay.
 * tearDown resets IabHelper's test state and the purchased flag through their static calls so they
 * do not carry into the next test.
 */
package org.dalvevio.powergrid;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dalvevio.billing.IabHelper;
import org.dalvevio.stubs.PcHost;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** Lock and purchase overlays, and slots bought through PlayStoreActivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchaseTest {
	private PcHost m_xHost;
	private ActivityController<TabsActivity> m_xTabs;

	@Before
	public void setUp() throws Exception {
		m_xHost = PcHost.start(new File(Phone.STUBS, "panel"), false);
	}

	@After
	public void tearDown() {
		IabHelper.resetForTest();
		TabsActivity.setPurchasedSomething(false);
		m_xHost.stop();
	}

	/** Connects through the app's auto-connect and waits for the first tab's controls. */
	private TabsActivity connect() throws Exception {
		Phone.device("127.0.0.1", "255.0.0.0");
		Phone.returningUser("127.0.0.1", true).commit();
		// Passing the start controller makes launch pause and stop it when TabsActivity comes to
		// the front.
		m_xTabs = Phone.launch(TabsActivity.class, Phone.start(), 5000);
		assertTrue(Phone.idleUntil(() -> ctrls() > 0, 5000));
		return m_xTabs.get();
	}

	/** Controls of the tab view in the pane, 0 while none is shown. */
	private int ctrls() {
		ViewGroup xPane = (ViewGroup) m_xTabs.get().findViewById(R.id.scrVV);
		// Pane, then tab view, then its first child, whose children are the controls.
		return xPane.getChildCount() == 0 ? 0 : ((ViewGroup) ((ViewGroup) xPane.getChildAt(0)).getChildAt(0)).getChildCount();
	}

	private boolean shown(int p_iId) {
		return m_xTabs.get().findViewById(p_iId).getVisibility() == View.VISIBLE;
	}

	/** Clicks tab button p_iIdx and waits until its view and controls are in the pane. */
	private void open(int p_iIdx) {
		ViewGroup xBtns = (ViewGroup) ((ViewGroup) m_xTabs.get().findViewById(R.id.scrVH)).getChildAt(0);
		xBtns.getChildAt(p_iIdx).performClick();
		View xTV = m_xTabs.get().GetTabView(p_iIdx);
		// Both conditions are needed: the pane must hold this tab's view, not the one shown
		// before, and that view must already have its controls.
		assertTrue(Phone.idleUntil(() -> ((ViewGroup) m_xTabs.get().findViewById(R.id.scrVV)).getChildAt(0) == xTV && ctrls() > 0, 5000));
	}

	/** On the purchase tab, clicks btn_purchase and launches the PlayStoreActivity it asks for. */
	private ActivityController<PlayStoreActivity> store() {
		open(4);
		m_xTabs.get().findViewById(R.id.btn_purchase).performClick();
		// Launching the store pauses and stops the tabs screen.
		ActivityController<PlayStoreActivity> xPS = Phone.launch(PlayStoreActivity.class, m_xTabs, 3000);
		assertNotNull(xPS);
		return xPS;
	}

	/** Leaves PlayStoreActivity and returns to the tabs. */
	private void back(ActivityController<PlayStoreActivity> p_xPS) {
		p_xPS.pause().stop().destroy();
		m_xTabs.restart().resume();
		// The pause lets work queued by resume run before the test checks anything.
		Phone.idle(200);
	}

	private static String sku(int p_iSlot) {
		// %03d pads the slot number: slot 1 gives "dalvevio_iap_slot_001" and slot 10 gives
		// "dalvevio_iap_slot_010".
		return String.format("dalvevio_iap_slot_%03d", p_iSlot);
	}

	private static boolean bought(int p_iSlot) {
		return PowerGridApp.GetSettings().GetB("product.tabs." + p_iSlot);
	}

	@Test
	public void lockOverlayFromTheGridLimitAndUnlockShowsPurchaseTab() throws Exception {
		TabsActivity xTA = connect();
		assertFalse(shown(R.id.scrVV_lock)); // tab 0, ci -1
		open(2); // ci 1, below the limit 2
		assertFalse(shown(R.id.scrVV_lock));
		open(5); // ci -1
		assertFalse(shown(R.id.scrVV_lock));
		// ci 2 reaches the limit of 2, so only ci 0 and 1 stay open.
		open(3); // ci 2
		assertTrue(shown(R.id.scrVV_lock));
		assertFalse(shown(R.id.scrVV_purchase));
		m_xHost.push("View?t=3 {'40':{ly:{'401':{f:1}}}}"); // the locked tab's image becomes touchable
		Phone.idle(300);
		int[] aiAt = new int[2];
		((CtrlView) ((ViewGroup) xTA.GetTabView(3).getChildAt(0)).getChildAt(0)).m_axLElems.get(401).getLocationInWindow(aiAt);
		for (int iAction : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down then up at 10 px inside the element's window position, dispatched through the
			// decor view so the overlay gets the first chance at the touch.
			xTA.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, iAction, aiAt[0] + 10, aiAt[1] + 10, 0));
		}
		assertNull(m_xHost.await("MM?", 300)); // the overlay takes the touch
		xTA.findViewById(R.id.btn_unlock).performClick();
		// Unlock moves to the purchase tab 4 and requests its view from the host.
		assertTrue(Phone.idleUntil(() -> shown(R.id.scrVV_purchase), 2000));
		assertEquals(4, xTA.getSelectedTabIdx());
		assertFalse(shown(R.id.scrVV_lock));
		assertNotNull(m_xHost.await("View?t=4", 2000));
	}

	@Test
	public void purchaseButtonOpensStoreAndUnpaidPurchaseUnlocksNothing() throws Exception {
		connect();
		open(4); // ci 3 past the limit, but the purchase overlay is shown instead of the lock
		assertTrue(shown(R.id.scrVV_purchase));
		assertTrue(shown(R.id.btn_purchase));
		assertFalse(shown(R.id.scrVV_lock));
		ActivityController<PlayStoreActivity> xPS = store();
		// Slot 1, the first slot not owned, is the one asked for.
		assertEquals(sku(1), IabHelper.getLastPurchaseSku());
		// Unpaid: no setting is stored, the limit stays at 2 and no toast appears.
		assertFalse(bought(1));
		assertEquals(2, PowerGridApp.Get().GetCustomGridLimit());
		assertNull(ShadowToast.getTextOfLatestToast());
		back(xPS);
		assertEquals(4, m_xTabs.get().getSelectedTabIdx());
		open(3);
		assertTrue(shown(R.id.scrVV_lock));
	}

	@Test
	public void allTenOwnedSlotsUnlockTabsAndStoreFinishes() throws Exception {
		connect();
		List<String> asAll = new ArrayList<String>();
		for (int i = 1; i <= 10; i++) asAll.add(sku(i));
		// All ten slots owned: the store finishes at once with a toast, asks for nothing, stores
		// all ten settings and raises the limit to 2 + 10 = 12.
		IabHelper.setOwnedSkusForTest(asAll);
		ActivityController<PlayStoreActivity> xPS = store();
		assertTrue(xPS.get().isFinishing());
		assertEquals("You already own the maximum number of 10 slots.", ShadowToast.getTextOfLatestToast());
		assertNull(IabHelper.getLastPurchaseSku());
		for (int i = 1; i <= 10; i++) assertTrue("slot " + i, bought(i));
		assertEquals(12, PowerGridApp.Get().GetCustomGridLimit());
		back(xPS);
		open(3);
		assertFalse(shown(R.id.scrVV_lock));
		assertTrue(ctrls() > 0);
	}

	@Test
	public void paidPurchaseStoresSlotAndSelectsTabBeforeFirstLocked() throws Exception {
		connect();
		// Paid: slot 1 is stored, the toast counts 1 of 10 and the limit becomes 3.
		IabHelper.setPurchasePaidForTest(true);
		ActivityController<PlayStoreActivity> xPS = store();
		assertTrue(bought(1));
		assertEquals("1/10 slots bought. Thank you...", ShadowToast.getTextOfLatestToast());
		assertEquals(3, PowerGridApp.Get().GetCustomGridLimit());
		back(xPS);
		// tab 4 (ci 3) is the first locked custom tab now
		assertTrue(Phone.idleUntil(() -> m_xTabs.get().getSelectedTabIdx() == 3 && ctrls() > 0, 3000));
		assertFalse(shown(R.id.scrVV_lock));
	}

	@Test
	public void gridLimitIsTwoPlusOneForEachProductSetting() throws Exception {
		Phone.device("127.0.0.1", "255.0.0.0");
		SharedPreferences.Editor e = PowerGridApp.Get().getSharedPreferences("PGApp", 0).edit();
		// Slots 2 and 10 are true and 5 is false, so the limit is 2 + 2 = 4.
		e.putBoolean("product.tabs.2", true).putBoolean("product.tabs.5", false).putBoolean("product.tabs.10", true).commit();
		assertEquals(4, PowerGridApp.Get().UpdateCustomGridLimit());
		assertEquals(4, PowerGridApp.Get().GetCustomGridLimit());
	}

	@Test
	public void purchaseAsksForFirstSlotNotOwned() throws Exception {
		connect();
		IabHelper.setOwnedSkusForTest(Arrays.asList(sku(2)));
		// Owning only slot 2 asks for slot 1 and still counts slot 2, giving a limit of 3.
		back(store());
		assertEquals(sku(1), IabHelper.getLastPurchaseSku());
		assertEquals(3, PowerGridApp.Get().GetCustomGridLimit());
		IabHelper.setOwnedSkusForTest(Arrays.asList(sku(1), sku(2)));
		store();
		// With slots 1 and 2 owned, slot 3 is asked for and the limit becomes 4.
		assertEquals(sku(3), IabHelper.getLastPurchaseSku());
		assertEquals(4, PowerGridApp.Get().GetCustomGridLimit());
	}
}
