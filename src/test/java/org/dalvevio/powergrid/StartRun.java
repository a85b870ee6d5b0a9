/*
 * Runs the app under Robolectric for a set time and then prints the texts of the front screen and
 * of any dialog still showing. It starts the PC host only when none is running, and tries the
 * vendor site on port 80 but carries on without it. Activities the app starts are kept on a stack.
 * Each polling round idles the phone, pops a finishing top screen and resumes the one below it,
 * and builds any newly started activity on top. Only the servers started here are stopped at the
 * end.
 */
package org.dalvevio.powergrid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.io.File;
import java.util.ArrayDeque;

import org.dalvevio.stubs.PcHost;
import org.dalvevio.stubs.VendorSite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): hosts the app in Robolectric as the phone would, with the PC
 * host and vendor stand-ins of stubs/ unless they already run. -Dconnect=HOST stores serverAddr
 * and autoConnect first; -Dseconds=N sets how long the main looper runs (default 10).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartRun {
	@Test
	public void run() throws Exception {
		// A null host means one was already running and is reused, so the final stop leaves that
		// outside host alone.
		PcHost xHost = PcHost.isRunning() ? null : PcHost.start(new File(Phone.STUBS, "panel"), false);
		VendorSite xSite = null;
		// Port 80 can be taken or need extra rights; the IOException only prints a note and the
		// run goes on without the site.
		try {
			xSite = VendorSite.start(new File(Phone.STUBS, "vendor"), 80);
		} catch (java.io.IOException e) {
			System.out.println("Vendor site not started here: " + e.getMessage());
		}
		Phone.device("127.0.0.1", "255.0.0.0");
		String sConnect = System.getProperty("connect");
		// The address and autoConnect are committed before the first activity starts, so the app
		// reads them at start-up.
		if (sConnect != null) Phone.returningUser(sConnect, true).commit();

		ArrayDeque<ActivityController<? extends Activity>> axStack = new ArrayDeque<ActivityController<? extends Activity>>();
		axStack.push(Phone.start());
		// With the default of 10 the loop ends 10000 ms after this point; each round idles 200 ms,
		// so about fifty rounds run.
		long iEnd = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
		while (System.currentTimeMillis() < iEnd) {
			Phone.idle(200);
			// Checking size > 1 never pops the first activity, so the stack is never empty and the
			// peek after the loop always has a screen.
			if (axStack.size() > 1 && axStack.peek().get().isFinishing()) {
				axStack.pop().pause().stop().destroy();
				// Restart then resume brings the uncovered activity back to the foreground, as
				// Android does when the top one finishes.
				axStack.peek().restart().resume();
			}
			Intent xI = Phone.nextStarted();
			if (xI != null) {
				// The covered activity is paused and stopped before the new one is set up,
				// matching the order of a real screen change.
				axStack.peek().pause().stop();
				// The class is loaded by the name in the intent's component, so only explicit
				// intents can be followed here.
				axStack.push(Robolectric.buildActivity(Class.forName(xI.getComponent().getClassName()).asSubclass(Activity.class), xI).setup());
			}
		}
		ActivityController<? extends Activity> xFront = axStack.peek();

		System.out.println("=== " + xFront.get().getClass().getSimpleName() + " ===");
		System.out.print(Phone.texts(xFront.get().getWindow().getDecorView()));
		// The latest dialog can be null or already dismissed; only one that is still showing is
		// printed.
		Dialog xDlg = ShadowDialog.getLatestDialog();
		if (xDlg != null && xDlg.isShowing()) System.out.print(Phone.texts(xDlg.getWindow().getDecorView()));
		if (xHost != null) xHost.stop();
		if (xSite != null) xSite.stop();
	}
}
