/*
 * Tests the tabs built from the vendor menu under Robolectric. With the vendor site on port 80,
 * serving the sample folder or a generated one, the app's menu download adds one tab per item
 * after the start tab, each with its title and icon, and choosing a tab loads its page. Without
 * the site, or with an empty menu, only the start tab remains. Native graphics mode lets the
 * sample PNG decode into a bitmap while a broken file gives no image. A separate test hosts the
 * FAQ and news fragments in a bare activity and checks their page and their answer to HTTP auth.
 */
package org.dalvevio.powergrid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.dalvevio.stubs.VendorSite;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VendorMenuTest {
	/**
	 * The site started by a test, or null when the test runs without one.
	 */
	private VendorSite m_xSite;

	@Before
	public void setUp() throws Exception {
		Phone.device("127.0.0.1", "255.0.0.0");
	}

	@After
	public void tearDown() {
		if (m_xSite != null) m_xSite.stop();
	}

	/** Starts the app and waits until its menu download has ended one way or the other. */
	private FixedFragmentTabHost startApp() {
		StartActivity xSA = Phone.start().get();
		// Waits up to 5 s for the download task to finish without asserting it, so the test
		// without a site also passes; the short idle then lets posted tab changes run.
		Phone.idleUntil(() -> StartActivity.getMenuBarClient().getStatus() == android.os.AsyncTask.Status.FINISHED, 5000);
		Phone.idle(100);
		return StartActivity.getFixedFragmentTabHost();
	}

	private View indicator(FixedFragmentTabHost p_xHost, String p_sTag) {
		ShadowTabHost xShadow = Shadow.extract(p_xHost);
		// Returns null when no tab has the tag, so a test can assert that a tab is absent.
		return xShadow.getSpecByTag(p_sTag) == null ? null : ((ShadowTabHost.ShadowTabSpec) Shadow.extract(xShadow.getSpecByTag(p_sTag))).getIndicatorAsView();
	}

	/** A menu folder for the vendor site with the given menu text and the sample's icons. */
	private File menu(String p_sMenu) throws Exception {
		// A new temporary folder on each call keeps the menus of different tests apart.
		File xDir = Files.createTempDirectory("menu").toFile();
		Files.write(new File(xDir, "menu.json").toPath(), p_sMenu.getBytes());
		Files.copy(new File(Phone.STUBS, "vendor/news.png").toPath(), new File(xDir, "news.png").toPath());
		// This file holds text, not PNG data, so its decode fails; gone.png is never written, so
		// that icon is missing.
		Files.write(new File(xDir, "broken.png").toPath(), "not a png".getBytes());
		return xDir;
	}

	@Test
	public void menuItemsBecomeTabsThatShowTheirPage() throws Exception {
		m_xSite = VendorSite.start(new File(Phone.STUBS, "vendor"), 80);
		FixedFragmentTabHost xHost = startApp();
		// Each later indicator must have a higher child index than the one before, so the menu
		// tabs follow the start tab in menu order.
		int iLast = xHost.indexOfChild(indicator(xHost, "start"));
		for (String sTag : new String[] { "NEWS", "HELP" }) {
			View xInd = indicator(xHost, sTag);
			assertTrue(xHost.indexOfChild(xInd) > iLast);
			iLast = xHost.indexOfChild(xInd);
			assertEquals(sTag, ((TextView) xInd.findViewById(R.id.title)).getText().toString());
			// getCurrent also covers state-list drawables, whose shown image is the bitmap.
			assertTrue(((ImageView) xInd.findViewById(R.id.icon)).getDrawable().getCurrent() instanceof BitmapDrawable);
		}
		xHost.setCurrentTabByTag("HELP");
		Phone.idle(100);
		WebView xWeb = (WebView) ((FragmentActivity) StartActivity.get_CONTEXT()).getSupportFragmentManager().findFragmentByTag("HELP").getView();
		assertEquals("http://www.vendor.example/help.html", shadowOf(xWeb).getLastLoadedUrl());
	}

	@Test
	public void withoutTheVendorSiteOnlyStartIsShown() {
		FixedFragmentTabHost xHost = startApp();
		assertNotNull(indicator(xHost, "start"));
		assertTrue(StartActivity.getMenuBarClient().getAllItems().isEmpty());
		assertNull(indicator(xHost, "NEWS"));
	}

	@Test
	public void anItemWithAMissingOrBrokenIconKeepsItsTab() throws Exception {
		// The regular icon is missing, the active one broken and the press one valid, so two
		// images are null and one is set, yet the tab still gets its title.
		m_xSite = VendorSite.start(menu("{\"items\":[{\"title\":\"A\",\"url\":\"http://www.vendor.example/a.html\",\"icon\":\"gone.png\",\"iconActive\":\"broken.png\",\"iconPress\":\"news.png\"}]}"), 80);
		FixedFragmentTabHost xHost = startApp();
		MenuBarStruct xItem = StartActivity.getMenuBarClient().getAllItems().get(0);
		assertNull(xItem.getIconRegularImage());
		assertNull(xItem.getIconActiveImage());
		assertNotNull(xItem.getIconPressImage());
		assertEquals("A", ((TextView) indicator(xHost, "A").findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void anEmptyMenuAddsNoTabs() throws Exception {
		m_xSite = VendorSite.start(menu("{\"items\":[]}"), 80);
		startApp();
		// An empty menu still counts as downloaded; it only adds no items and so no tabs.
		assertTrue(MenuBarClient.isContentDownloaded());
		assertTrue(StartActivity.getMenuBarClient().getAllItems().isEmpty());
	}

	/** FragmentTabFaq and FragmentTabNews, shown in an activity of their own. */
	@Test
	public void faqAndNewsLoadTheirPageAndAnswerAuthOnlyForTheirHost() {
		// Each fragment gets a fresh activity, so the first one's WebView cannot answer for the
		// second.
		for (FragmentBase xFrag : new FragmentBase[] { new FragmentTabFaq(), new FragmentTabNews() }) {
			FragmentActivity xAct = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			xAct.getSupportFragmentManager().beginTransaction().add(android.R.id.content, xFrag).commit();
			Phone.idle(50);
			// The WebView is the first child of the fragment's root view.
			WebView xWeb = (WebView) ((ViewGroup) xFrag.getView()).getChildAt(0);
			String sUrl = shadowOf(xWeb).getLastLoadedUrl();
			// Only the shared path prefix is checked; the message argument shows the actual URL if
			// the check fails.
			assertTrue(sUrl, sUrl.startsWith("http://www.vendor.example/sites/power-grid-"));
			// A one-element array lets the anonymous handler record its last answer; the same
			// handler is reused, so each call overwrites it.
			final String[] asAnswer = new String[1];
			HttpAuthHandler xHandler = new HttpAuthHandler() {
				@Override public void proceed(String p_sUser, String p_sPassword) { asAnswer[0] = "proceed"; }
				@Override public void cancel() { asAnswer[0] = "cancel"; }
			};
			// An auth request from the vendor host must proceed, while one from any other host
			// must be cancelled.
			shadowOf(xWeb).getWebViewClient().onReceivedHttpAuthRequest(xWeb, xHandler, "www.vendor.example", "realm");
			assertEquals("proceed", asAnswer[0]);
			shadowOf(xWeb).getWebViewClient().onReceivedHttpAuthRequest(xWeb, xHandler, "elsewhere.example", "realm");
			assertEquals("cancel", asAnswer[0]);
		}
	}
}
