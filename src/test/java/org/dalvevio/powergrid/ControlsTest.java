/*
 * Robolectric tests that run TabsActivity against a PcHost serving a panel folder, and check what
 * reaches the host and what the screen shows. They cover touches sent as MM messages, typed text
 * as ST, scripts sending log and CM messages, the alert tab, element removal, masks, sounds, the
 * disk and heap image cache, settings and brightness. Most tests call connect first, which starts
 * the host and the app and waits for view 0's images; stopHost closes the link after every test.
 * The host's record of requests is read through sent and param, and time moves only through clock
 * or Phone's idle helpers.
 */
package org.dalvevio.powergrid;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.dalvevio.stubs.PcHost;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ControlsTest {
	/**
	 * Fresh folders for panel copies and cache directories, removed by JUnit after each test.
	 */
	@Rule
	public TemporaryFolder m_xTmp = new TemporaryFolder();
	private PcHost m_xHost;
	private ActivityController<TabsActivity> m_xTabs;
	private TabsActivity m_xTA;

	@After
	public void stopHost() {
		Phone.closeLink();
		// m_xHost stays null in tests that never start a host, hence the check.
		if (m_xHost != null) m_xHost.stop();
	}

	@Test
	public void touchesSendMouseMessagesInLayoutUnits() throws Exception {
		connect(new File(Phone.STUBS, "panel"));
		LElement x = elem(101), xToggle = elem(121);
		View xPressed = x.getChildAt(1), xTogglePressed = xToggle.getChildAt(1);
		// Messages give coordinates as view pixels divided by m_fViewScale, truncated; at a scale
		// of 2 the touch at (20,10) is sent as x=10&y=5.
		String sXY = "&x=" + (int) (20 / PowerGridApp.m_fViewScale) + "&y=" + (int) (10 / PowerGridApp.m_fViewScale);
		touch(x, ACTION_DOWN, 20, 10);
		assertEquals(View.VISIBLE, xPressed.getVisibility());
		touch(xToggle, ACTION_MOVE, 60, 30); // another event while held: it reuses the recycled down event
		clock(760); // the repeat starts at 750 ms
		touch(x, ACTION_UP, 20, 10);
		assertEquals(View.INVISIBLE, xPressed.getVisibility());
		tap(x);
		touch(x, ACTION_DOWN, 20, 10);
		touch(x, ACTION_UP, -10, -10);
		touch(x, ACTION_DOWN, 20, 10);
		touch(x, ACTION_MOVE, 20, -10);
		touch(x, ACTION_DOWN, 20, 10);
		touch(x, ACTION_CANCEL, 20, 10);
		// Traced: down, repeat after 760 ms, up give "dn tr up"; the tap right after comes inside
		// the double-tap window, so its up is "up2"; an up or a move outside the element, and a
		// cancel, each end the press as "ca".
		assertSent("dn tr up dn up2 dn ca dn ca dn ca", "MM?id=101&type=");
		// sent cuts off the &x= part, so the repeat's coordinates are checked here on the full
		// message.
		assertTrue(m_xHost.messages().contains("MM?id=101&type=tr" + sXY));
		assertEquals("MM?id=101&type=dn" + sXY, m_xHost.messages().stream().filter(s -> s.startsWith("MM?")).findFirst().get());

		LElement xDrag = elem(131);
		touch(xDrag, ACTION_DOWN, 20, 10);
		touch(xDrag, ACTION_MOVE, 40, 10);
		touch(xDrag, ACTION_UP, 40, 10);
		// On element 131 a move inside the element is sent as mv between dn and up.
		assertSent("dn mv up", "MM?id=131&type=");

		// Each tap on 121 flips its pressed child: shown after the first tap, hidden after the
		// second.
		tap(xToggle);
		assertEquals(View.VISIBLE, xTogglePressed.getVisibility());
		tap(xToggle);
		assertEquals(View.INVISIBLE, xTogglePressed.getVisibility());
	}

	@Test
	public void doubleTapWindowIsUnder400msAndPairsDoNotChain() throws Exception {
		connect(new File(Phone.STUBS, "panel"));
		LElement x = elem(131);
		tap(x);
		clock(399);
		// The second tap comes 399 ms after the first, so its up is sent as up2.
		tap(x);
		// A third quick tap starts no new pair: its up is a plain up.
		tap(x);
		clock(400);
		// At exactly 400 ms the window has closed, so this up is plain too.
		tap(x);
		touch(x, ACTION_DOWN, 20, 10);
		touch(x, ACTION_CANCEL, 20, 10);
		// A press ended by cancel does not make the next tap a double tap.
		tap(x);
		assertSent("dn up dn up2 dn up dn up dn ca dn up", "MM?id=131&type=");
	}

	@Test
	public void typedTextGoesToTheHostButTheHostsTextDoesNot() throws Exception {
		connect(new File(Phone.STUBS, "panel"));
		EditText xEdit = Phone.find(elem(111), EditText.class, e -> true);
		assertEquals("Type here", xEdit.getText().toString());
		xEdit.getText().append(" now");
		m_xHost.push("View?t=0 {'11':{ly:{'111':{tx:'Kept typing'}}}}");
		// 101 is not in the pushed data, so its removal marks the update as applied; the text
		// typed into 111 still stands.
		assertTrue(Phone.idleUntil(() -> elem(101) == null, 3000));
		assertEquals("Type here now", xEdit.getText().toString());
		// After the element is hidden with f:32 and shown again with f:0, the host's text replaces
		// the typed one.
		m_xHost.push("View?t=0 {'11':{ly:{'111':{f:32}}}}");
		m_xHost.push("View?t=0 {'11':{ly:{'111':{f:0,tx:'From host'}}}}");
		assertTrue(Phone.idleUntil(() -> xEdit.getText().toString().equals("From host"), 3000));
		xEdit.getText().append("!");
		// sent joins the ST texts with spaces: the user's edits give "Type here now" and "From
		// host!", while setting the host's text sent nothing.
		assertSent("Type here now From host!", "ST?id=111&t=");
	}

	@Test
	public void controlScriptsRunOnInitTicksAndPresses() throws Exception {
		connect(new File(Phone.STUBS, "panel"));
		// Polls in 25 ms steps, at most 120 times (3000 ms), until the panel's script has first
		// shown "Main 1".
		for (int i = 0; i < 120 && !text(102).equals("Main 1"); i++) clock(25);
		clock(1900);
		assertEquals("Main 1", text(102));
		// Still "Main 1" 1900 ms after that, but "Main 2" at 2100 ms.
		clock(200);
		assertEquals("Main 2", text(102));
		tap(elem(101));

		m_xHost.push("View?t=0 {s:{'function sc3':\"function sc3(d, id) { SetAttrib(152, 'text', DoSettings('serverAddr'));"
				+ " SetAttrib(id, 'rotation', '1.5707964'); DoSettings('playSound', false); print('sound ', DoSettings('playSound'));"
				+ " SendMessage(d.m); DoSystem('disconnect', 1); }\"}, '15':{x:0,y:0,w:4,h:1,f_mc:'sc3',cd:{m:'bye'},ly:{"
				+ "'151':{rS:[0,0,32,32],rD:[0,0,240,160],cI:2001,f:1}, '152':{x:260,rD:[0,0,380,80],tf:'28,ffffff,0,0',tx:'Host'}}}}");
		// Waits for the pushed element 151 to show its image before pressing it.
		assertTrue(Phone.idleUntil(() -> loaded(151), 3000));
		LElement x = elem(151);
		TextView xText = Phone.find(elem(152), TextView.class, t -> true);
		tap(x);
		assertEquals("127.0.0.1", xText.getText().toString());
		// The script gave the rotation in radians, close to pi/2; the view reports it as 90
		// degrees.
		assertEquals(90f, x.getChildAt(0).getRotation(), 0.01f);
		assertFalse(PowerGridApp.GetSettings().GetB("playSound"));
		// print joins its arguments, so print('sound ', false) logs "sound false".
		assertSent("mainInit Main mainClick 101 sound false", "log?t=");
		// The panel's own script sends "click 101 Main" for view 10; sc3 sends the m field of its
		// element's cd data, passed to it as d.
		assertSent("10&m=click 101 Main 15&m=bye", "CM?id=");
		assertFalse(PowerGridApp.GetSettings().GetB("autoConnect"));
		assertTrue(m_xTA.isFinishing());
		// disconnect clears autoConnect, finishes the activity and drops every connection to the
		// host.
		assertTrue(Phone.idleUntil(() -> m_xHost.connections() == 0, 3000));
	}

	@Test
	public void scriptNativesIgnoreMissingElementsAndRejectNonNumbers() throws Exception {
		connect(new File(Phone.STUBS, "panel"));
		m_xHost.push("View?t=0 {s:{'function jn3':\"function jn3(d) { SetAttrib(99, 'text', 'x'); SetAttrib(99, 'rotation', 'x');"
				+ " SetAttrib(171, 'color', 'red'); try { SetAttrib(171, 'rotation', 'left'); } catch (e) { print('rotation'); }"
				+ " try { DoSystem('displayBrightness', 'dim'); } catch (e) { print('brightness'); } print('done'); }\"},"
				+ " '17':{x:0,y:0,w:4,h:1,f_i:'jn3',ly:{'171':{rD:[0,0,400,80],tf:'28,ffffff,0,0',tx:'Same'}}}}");
		// SetAttrib on the absent id 99 and a color on 171 raise nothing, while a non-numeric
		// rotation or brightness throws an error the script can catch, so only those two catch
		// blocks log.
		assertSent("mainInit Main rotation brightness done", "log?t=");
		assertEquals("Same", text(171));
		// -1 is WindowManager.LayoutParams' value for no brightness override: the rejected value
		// changed nothing.
		assertEquals(-1f, m_xTA.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void alertPanelCoversTheTabsWhileAControlIsVisible() throws Exception {
		connect(new File(Phone.STUBS, "panel"));
		m_xHost.push("View?t=-1 @view_-1.json");
		assertTrue(Phone.idleUntil(() -> Phone.texts(m_xTA.getWindow().getDecorView()).contains("Host alert"), 3000));
		tab(1).performClick();
		tap(elem(903));
		assertSent("dn up", "MM?id=903&type=");
		// Only tab 0's request was sent: the tab click made while the alert covered the tabs
		// requested nothing.
		assertSent("0", "View?t=");
		m_xHost.push("View?t=-1 {'90':{v:0}}");
		assertTrue(Phone.idleUntil(() -> m_xTA.GetTabView(-1).getVisibility() == View.INVISIBLE, 3000));
		tab(1).performClick();
		// Once the alert's control is hidden the alert tab goes invisible, and the same click now
		// asks for view 1.
		assertSent("0 1", "View?t=");

		// the host makes the alert the current tab: it shows while it is, even without a visible control
		TabView xAlert = m_xTA.GetTabView(-1);
		m_xHost.push("ChangeView?t=-1");
		assertTrue(Phone.idleUntil(xAlert::HasVisibleCtrl, 3000)); // the view it asked for
		// Changing to the alert tab requests its view -1.
		assertSent("0 1 -1", "View?t=");
		m_xHost.push("View?t=-1 {'90':{v:0}}");
		assertTrue(Phone.idleUntil(() -> !xAlert.HasVisibleCtrl(), 3000));
		// As the current tab the alert stays visible without any visible control.
		assertEquals(View.VISIBLE, xAlert.getVisibility());
		m_xHost.push("ChangeView?t=1");
		assertTrue(Phone.idleUntil(() -> xAlert.getVisibility() == View.INVISIBLE, 3000));
		// View 1 is placed inside the scrVV scroll view.
		assertSame(m_xTA.GetTabView(1).getParent(), m_xTA.findViewById(R.id.scrVV));
	}

	@Test
	public void anUpdateDropsTheElementsListedInLd() throws Exception {
		connect(new File(Phone.STUBS, "panel"));
		m_xHost.push("View?t=0 {'13':{ld:['133']}}");
		// Only 133, listed in ld, goes; 132 in the same element stays.
		assertTrue(Phone.idleUntil(() -> elem(133) == null, 3000));
		assertNotNull(elem(132));
	}

	@Test
	public void masksAreReadInLayoutUnitsAndDrawnOverTheImage() throws Exception {
		Path xPanel = panel();
		BufferedImage xMask = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB); // left half clear, right half opaque
		for (int x = 32; x < 64; x++) for (int y = 0; y < 32; y++) xMask.setRGB(x, y, 0xFF00FF00);
		ImageIO.write(xMask, "png", xPanel.resolve("rsc/9002.png").toFile());
		connect(xPanel.toFile());
		m_xHost.push("View?t=0 {'19':{x:0,y:0,w:2,h:1,ly:{'191':{rS:[0,0,64,32],rD:[20,0,160,80],cI:2001,cM:9002,cC:9002,f:1}}}}");
		assertTrue(Phone.idleUntil(() -> loaded(191) && elem(191).m_pxDrawspaceCanvas != null, 3000)); // mask loaded
		LElement x = elem(191);
		// Positions are given in layout units and multiplied by m_fViewScale into pixels.
		touch(x, ACTION_DOWN, 20 * (float) PowerGridApp.m_fViewScale, 10); // 20 layout units in: clear
		touch(x, ACTION_DOWN, 40 * (float) PowerGridApp.m_fViewScale, 10); // 40 in: opaque
		// Just one of the two downs is sent: the mask pixel under the touch decides the hit.
		assertSent("dn", "MM?id=191&type=");

		View xImg = x.getChildAt(0);
		xImg.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
		// Drawing the image child must end with a bitmap drawn onto the element's drawspace canvas
		// at (0,0) in the image view's size, as the shadow canvas records.
		assertTrue(shadowOf(x.m_pxDrawspaceCanvas).getDescription().endsWith(" at (0,0) with height=" + xImg.getHeight() + " and width=" + xImg.getWidth()));
	}

	@Test
	public void soundsArePlayedFromTheDiskCache() throws Exception {
		List<ShadowMediaPlayer> axPlayers = new CopyOnWriteArrayList<>();
		// Records the shadow of every MediaPlayer the app creates.
		ShadowMediaPlayer.setCreateListener((p, s) -> axPlayers.add(s));
		connect(new File(Phone.STUBS, "panel"));
		File xSound = new File(cache(), "rsc_3001.dat");
		// Lets the shadow player prepare the cached file's data source, with a 60000 ms length and
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(xSound.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		tap(elem(101));
		assertTrue(Phone.idleUntil(() -> axPlayers.size() == 1, 3000));
		PowerGridApp.GetSettings().Put("playSound", false);
		tap(elem(101));
		tab(5).performClick();
		assertTrue(Phone.idleUntil(() -> axPlayers.size() == 2, 3000));
		Phone.idle(300);
		// Exactly two players are made across the two taps and the tab click, both still playing
		// the cached file.
		assertEquals(2, axPlayers.size());
		for (ShadowMediaPlayer x : axPlayers) {
			assertEquals(DataSource.toDataSource(xSound.getPath()), x.getDataSource());
			assertEquals(ShadowMediaPlayer.State.STARTED, x.getState());
		}
		// The disk cache holds the host's sound byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(Phone.STUBS, "panel/rsc/3001.wav").toPath()), Files.readAllBytes(xSound.toPath()));
	}

	@Test
	public void imagesAreCachedOnDiskClearedAndReadBack() throws Exception {
		Path xPanel = panel();
		Files.copy(xPanel.resolve("rsc/2001.png"), xPanel.resolve("rsc/9001.png")); // shown by this test only
		connect(xPanel.toFile());
		File x2001 = new File(cache(), "rsc_2001.dat"), x9001 = new File(cache(), "rsc_9001.dat");
		assertArrayEquals(Files.readAllBytes(xPanel.resolve("rsc/2001.png")), Files.readAllBytes(x2001.toPath()));
		// The image request carries sc, the view scale divided by the ResourceMgr's downscale
		// factor.
		assertSent("sc=" + PowerGridApp.m_fViewScale / ResourceMgr.Get().GetDownscaleFactor(), "GetRsc?cs=2001&");

		// low memory drops images no control shows from the heap
		Application xApp = RuntimeEnvironment.getApplication();
		// The heap cache is keyed by Long ids, hence 9001L in the checks.
		Map<?, ?> xHeap = ReflectionHelpers.getField(ResourceMgr.Get(), "m_hCacheMem");
		for (Runnable xLowMemory : new Runnable[] { xApp::onLowMemory, () -> xApp.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) }) {
			// Each round shows 9001, then replaces view 0 so no control shows it; the image stays
			// on the heap until the memory callback drops it.
			m_xHost.push("View?t=0 {'19':{x:0,y:0,w:1,h:1,ly:{'191':{rS:[0,0,32,32],rD:[0,0,160,160],cI:9001}}}}");
			assertTrue(Phone.idleUntil(() -> loaded(191), 3000));
			m_xHost.push("View?t=0 @view_0.json");
			assertTrue(Phone.idleUntil(() -> elem(191) == null, 3000));
			assertTrue(xHeap.containsKey(9001L));
			xLowMemory.run();
			assertFalse(xHeap.containsKey(9001L));
		}

		// clearCache from a script empties the disk cache; the images shown load again
		long iCached = x2001.lastModified();
		assertTrue(x9001.exists());
		m_xHost.push("View?t=0 {s:{'function cc6':\"function cc6(d) { DoSystem('clearCache', 1); }\"},"
				+ " '16':{x:0,y:0,w:1,h:1,f_i:'cc6',ly:{'161':{rS:[0,0,32,32],rD:[0,0,160,160],cI:2001}}}}");
		// A rewritten 2001 file, newer than before, shows the image shown was loaded again after
		// the cache was cleared; 9001, not shown, stays deleted.
		assertTrue(Phone.idleUntil(() -> loaded(161) && x2001.lastModified() > iCached, 3000));
		assertFalse(x9001.exists());

		// a new process: the journal is written on stop, read back by a new ResourceMgr, and the images come from its files
		assertTrue(xPanel.resolve("rsc").toFile().renameTo(xPanel.resolve("off").toFile())); // the host has no images from here on
		m_xTabs.stop();
		// Stopping the activity wrote a journal line for image 2001.
		assertTrue(Files.readAllLines(new File(cache(), "_journal.txt").toPath()).stream().anyMatch(s -> s.startsWith("2001 ")));
		// Clearing the singleton makes Get build a fresh ResourceMgr, which Init reads from the
		// same cache directory.
		ReflectionHelpers.setStaticField(ResourceMgr.class, "ms_xInst", null);
		ResourceMgr.Get().Init(xApp.getCacheDir().getPath());
		ResourceMgr.Get().SetHost("http://127.0.0.1:32241");
		m_xTabs.restart();
		// The host's images are gone, so 161 can only load from the cached files.
		assertTrue(Phone.idleUntil(() -> loaded(161), 3000));
	}

	@Test
	public void scriptSetsBrightnessAndResetsSettings() throws Exception {
		connect(new File(Phone.STUBS, "panel"));
		PowerGridApp.GetSettings().Put("playSound", false);
		PowerGridApp.GetSettings().Put("lastTab", false);
		m_xHost.push("View?t=0 {s:{'function br7':\"function br7(d) { DoSystem('displayBrightness', 0.05); print(DoSystem('displayBrightness'));"
				+ " DoSystem('displayBrightness', '0.7'); print(DoSystem('displayBrightness')); DoSystem('resetSettings', 1);"
				+ " print(DoSettings('autoConnect'), DoSettings('playSound'), DoSettings('lastTab'), DoSettings('serverAddr')); }\"},"
				+ " '18':{x:0,y:0,w:1,h:1,f_i:'br7',ly:{}}}");
		// The 0.05 given reads back as 0.1 and the string '0.7' as 0.7; after resetSettings,
		// autoConnect is false, playSound and lastTab are true again, and serverAddr is kept.
		assertSent("mainInit Main 0.1 0.7 falsetruetrue127.0.0.1", "log?t=");
		// Reset also leaves the window with no brightness override (-1).
		assertEquals(-1f, m_xTA.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void textsWithQueryCharactersReachTheHostIntact() throws Exception {
		connect(new File(Phone.STUBS, "panel"));
		Phone.find(elem(111), EditText.class, e -> true).setText("a&b=c%d");
		m_xHost.push("View?t=0 {s:{'function qc8':\"function qc8(d) { SendMessage('m&n=1%'); print('p&q=2%'); }\"},"
				+ " '18':{x:0,y:0,w:1,h:1,f_i:'qc8',ly:{}}}");
		// The log message comes last, so once it arrives the ST and CM ones have too.
		assertTrue(Phone.idleUntil(() -> "p&q=2%".equals(param("log", "t")), 3000));
		assertEquals("a&b=c%d", param("ST", "t"));
		// param splits on & and =, so each text arrives intact only if those characters and % were
		// encoded.
		assertEquals("m&n=1%", param("CM", "m"));
	}

	@Test
	public void elementFlagsAndTextFormat() throws Exception {
		Phone.device("127.0.0.1", "255.0.0.0");
		LElement x = new LElement(RuntimeEnvironment.getApplication());
		x.Init(7, Util.ParseJSON("{f:32,rD:[0,0,200,100],tf:'30,ff0000,3,2',tx:'Hi'}"));
		// f:32 hides the element, and it takes no touch.
		assertEquals(View.INVISIBLE, x.getVisibility());
		assertFalse(x.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 5, 5, 0)));
		TextView xT = Phone.find(x, TextView.class, t -> true);
		assertEquals((int) (30 * PowerGridApp.m_fViewScale), (int) xT.getTextSize());
		assertEquals(0xFFFF0000, xT.getCurrentTextColor());
		// The text format tf gives size 30 scaled by m_fViewScale, red, several lines, stroke on
		// and horizontal centering.
		assertFalse(xT.isSingleLine());
		assertTrue((Boolean) ReflectionHelpers.getField(xT, "m_bStroke"));
		assertEquals(Gravity.CENTER_HORIZONTAL, xT.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

		// f:9 shows it again, takes touches and adds a ScrollView; o:0.5 sets the text alpha to
		// 0x7F, half of 255 rounded down.
		x.Update(Util.ParseJSON("{f:9,o:0.5}"));
		assertEquals(View.VISIBLE, x.getVisibility());
		assertTrue(x.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 5, 5, 0)));
		assertNotNull(Phone.find(x, ScrollView.class, s -> true));
		assertEquals(0x7FFF0000, xT.getCurrentTextColor());
		x.Update(Util.ParseJSON("{rD:[0,0,300,150]}"));
		// After a resize through rD the ScrollView follows the element's new size.
		assertEquals(x.getWidth(), Phone.find(x, ScrollView.class, s -> true).getWidth());
		assertEquals(x.getHeight(), Phone.find(x, ScrollView.class, s -> true).getHeight());
	}

	@Test
	public void settingsPutConvertsToTheKeysTypeAndIgnoresUnknownKeys() throws Exception {
		Application xApp = Phone.device("127.0.0.1", "255.0.0.0");
		Settings x = PowerGridApp.GetSettings();
		// Booleans are read from text in any case, "FALSE" and "True" alike.
		x.Put("playSound", "FALSE");
		assertFalse(x.GetB("playSound"));
		x.Put("playSound", "True");
		assertTrue(x.GetB("playSound"));
		x.Put("autoConnect", 1);
		// The integer 1 is not read as true.
		assertFalse(x.GetB("autoConnect"));
		x.Put("downscaleFactor", 2);
		assertEquals(2f, x.GetF("downscaleFactor"), 0);
		x.Put("downscaleFactor", "1.5");
		assertEquals(1.5f, x.GetF("downscaleFactor"), 0);
		// A bad number throws NumberFormatException and keeps the stored 1.5.
		assertThrows(NumberFormatException.class, () -> x.Put("downscaleFactor", "big"));
		assertEquals(1.5f, x.GetF("downscaleFactor"), 0);
		x.Put("serverAddr", 12);
		assertEquals("12", x.GetS("serverAddr"));
		x.Put("volume", 3);
		// An unknown key is neither kept nor written to the PGApp preferences.
		assertNull(x.Get("volume"));
		assertFalse(xApp.getSharedPreferences("PGApp", 0).contains("volume"));
	}

	@Test
	public void cacheMaintenanceComesBackWithinAMinute() throws Exception {
		Phone.device("127.0.0.1", "255.0.0.0");
		ResourceMgr.Get().SetActive(true);
		// One idle runs both loops once; each must schedule its next run at most 60000 ms ahead.
		shadowOf(Looper.getMainLooper()).idle(); // both loops run once and schedule their next run
		assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis() + 60000);
	}

	@Test
	public void imagesReadFromTheDiskCacheLeaveNoFileOpen() throws Exception {
		Application xApp = Phone.device("127.0.0.1", "255.0.0.0");
		File xF = new File(cache(), "rsc_2001.dat");
		Files.copy(new File(Phone.STUBS, "panel/rsc/2001.png").toPath(), xF.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ReflectionHelpers.setStaticField(ResourceMgr.class, "ms_xInst", null);
		ResourceMgr x = ResourceMgr.Get();
		x.Init(xApp.getCacheDir().getPath());
		x.SetActive(true);
		assertTrue(Phone.idleUntil(() -> x.GetImage(2001, true) != null, 3000));
		// Lists the process's open file descriptors (Linux /proc); none may resolve to the cached
		// file.
		try (Stream<Path> s = Files.list(Path.of("/proc/self/fd"))) {
			assertEquals(0, s.filter(p -> { try { return p.toRealPath().equals(xF.toPath().toRealPath()); } catch (IOException e) { return false; } }).count());
		}
	}

	@Test
	public void aCachedImageWhoseFileIsGoneLoadsFromTheHostAgain() throws Exception {
		m_xHost = PcHost.start(new File(Phone.STUBS, "panel"), false);
		Application xApp = Phone.device("127.0.0.1", "255.0.0.0");
		File xF = new File(cache(), "rsc_2001.dat");
		Files.write(xF.toPath(), "x".getBytes());
		ReflectionHelpers.setStaticField(ResourceMgr.class, "ms_xInst", null);
		ResourceMgr x = ResourceMgr.Get();
		x.Init(xApp.getCacheDir().getPath());
		x.SetHost("http://127.0.0.1:32241");
		x.SetActive(true);
		assertTrue(xF.delete()); // as the system may clear an app's cache files while it runs
		assertTrue(Phone.idleUntil(() -> x.GetImage(2001, true) != null, 3000));
	}

	@Test
	public void journalDropsLostFilesAndAdoptsUnlistedOnes() throws Exception {
		Phone.device("127.0.0.1", "255.0.0.0");
		File xDir = m_xTmp.newFolder(), xCache = new File(xDir, "RscCache");
		assertTrue(xCache.mkdirs());
		// Journal lines hold id, modification time and byte size: 5 and 6 are listed, only 5 has a
		// file, and 7 has a file but no line.
		Files.write(new File(xCache, "_journal.txt").toPath(), "5 1000 3\n6 2000 3\n".getBytes());
		Files.write(new File(xCache, "rsc_5.dat").toPath(), "abc".getBytes());
		Files.write(new File(xCache, "rsc_7.dat").toPath(), "defg".getBytes());
		// Builds an instance apart from the ResourceMgr.Get singleton.
		ResourceMgr x = ReflectionHelpers.callConstructor(ResourceMgr.class);
		x.Init(xDir.getPath());
		x.SetActive(false);
		List<String> asLines = Files.readAllLines(new File(xCache, "_journal.txt").toPath());
		asLines.sort(null);
		// 6 is dropped, 5 keeps its line, and 7 is added with its file's time and size 4, the
		// length of "defg".
		assertEquals(Arrays.asList("5 1000 3", "7 " + new File(xCache, "rsc_7.dat").lastModified() + " 4"), asLines);
	}

	/** Starts the host on a panel folder and the app as a returning user, until view 0's images show. */
	private void connect(File p_xPanel) throws Exception {
		ShadowChoreographer.setFrameDelay(Duration.ZERO); // else each redraw moves the clock on by a frame
		m_xHost = PcHost.start(p_xPanel, false);
		Phone.device("127.0.0.1", "255.0.0.0");
		Phone.returningUser("127.0.0.1", true).commit();
		// Launches TabsActivity from the started StartActivity, allowing 5000 ms.
		m_xTabs = Phone.launch(TabsActivity.class, Phone.start(), 5000);
		m_xTA = m_xTabs.get();
		// Elements 101 and 121 of view 0 must show their images.
		assertTrue(Phone.idleUntil(() -> loaded(101) && loaded(121), 5000));
		clock(400); // a phone is up for longer than the double-tap window
	}

	/** A copy of the sample panel, for a test to add to. */
	private Path panel() throws Exception {
		Path xSrc = new File(Phone.STUBS, "panel").toPath(), xPanel = m_xTmp.newFolder().toPath();
		try (Stream<Path> s = Files.walk(xSrc)) {
			// Files.walk visits each folder before its contents, so folders exist before files are
			// copied into them; REPLACE_EXISTING is needed because the first path walked is the
			// source root itself, which maps onto the existing xPanel.
			for (Path p : (Iterable<Path>) s::iterator) Files.copy(p, xPanel.resolve(xSrc.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		return xPanel;
	}

	/** Waits until the host got these messages with this prefix (parameters after it cut off). */
	private void assertSent(String p_sExpected, String p_sPrefix) {
		// The result of the wait is ignored; the assertEquals after it reports the actual text on
		// failure.
		Phone.idleUntil(() -> p_sExpected.equals(sent(p_sPrefix)), 3000);
		assertEquals(p_sExpected, sent(p_sPrefix));
	}

	private String sent(String p_sPrefix) {
		// Keeps messages with the prefix, strips it, cuts everything from the first &x= or &r=,
		// decodes and joins with spaces; "MM?id=101&type=dn&x=10&y=5" with prefix
		// "MM?id=101&type=" gives "dn".
		return m_xHost.messages().stream().filter(s -> s.startsWith(p_sPrefix))
				.map(s -> Util.URLDecode(s.substring(p_sPrefix.length()).replaceFirst("&(x|r)=.*", ""))).collect(Collectors.joining(" "));
	}

	/** The last value of that parameter in the host's messages of that function, read as the host reads it: split on & and =, then decoded. */
	private String param(String p_sFunc, String p_sName) {
		String sValue = null;
		for (String s : m_xHost.messages()) {
			// Messages of other functions give no parameters; a later match overwrites an earlier
			// one.
			for (String sP : s.startsWith(p_sFunc + "?") ? s.substring(p_sFunc.length() + 1).split("&") : new String[0]) {
				String[] asP = sP.split("=");
				// A parameter without = reads as an empty string.
				if (asP[0].equals(p_sName)) sValue = Util.URLDecode(asP.length > 1 ? asP[1] : "");
			}
		}
		return sValue;
	}

	private static File cache() {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "RscCache");
	}

	/** True when the element exists and all its images show a bitmap. */
	private boolean loaded(int p_iID) {
		LElement x = elem(p_iID);
		int n = 0;
		for (int i = 0; x != null && i < x.getChildCount(); i++) {
			if (!(x.getChildAt(i) instanceof ImageView)) continue;
			Drawable d = ((ImageView) x.getChildAt(i)).getDrawable(); // without a bitmap: a BitmapDrawable of null
			if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return false;
			n++;
		}
		// An element without any ImageView does not count as loaded.
		return n > 0;
	}

	private String text(int p_iID) {
		return Phone.find(elem(p_iID), TextView.class, t -> true).getText().toString();
	}

	private LElement elem(int p_iID) {
		// Gives null once the element is gone, which the waits on elem(..) == null rely on.
		return Phone.find(m_xTA.getWindow().getDecorView(), LElement.class, x -> x.m_iID == p_iID);
	}

	private TabBtn tab(int p_iIdx) {
		return Phone.find(m_xTA.getWindow().getDecorView(), TabBtn.class, x -> x.m_iIdx == p_iIdx);
	}

	private static void touch(View p_xV, int p_iAction, float p_fX, float p_fY) {
		// Down time, event time and meta state are all 0.
		MotionEvent xEvt = obtain(0, 0, p_iAction, p_fX, p_fY, 0);
		p_xV.dispatchTouchEvent(xEvt);
		xEvt.recycle(); // as the framework does once an event is dispatched
	}

	private static void tap(View p_xV) {
		touch(p_xV, ACTION_DOWN, 20, 10);
		touch(p_xV, ACTION_UP, 20, 10);
	}

	/** Runs the main looper with its clock exactly this far ahead. */
	private static void clock(long p_iMs) {
		// Advances the clock and runs the tasks that fall due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(p_iMs));
	}
}
