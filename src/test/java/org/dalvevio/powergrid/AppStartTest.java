/*
 * Robolectric tests of app start: the package's launcher entry must open StartActivity, whose
 * version label and last-host button show their first-run text. A second test checks that the four
 * three-slice button classes take their label from a literal or an @string text attribute, and
 * show "TEST" when built with a Context alone.
 */
package org.dalvevio.powergrid;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import org.dalvevio.res.ButtonA;
import org.dalvevio.res.ButtonB;
import org.dalvevio.res.ButtonLocked;
import org.dalvevio.res.ButtonUnlockable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
	@Test
	public void startTabShowsVersionAndNoLastHost() throws Exception {
		// The returned Context must be the app's own PowerGridApp class, and the launcher intent
		// of its package must name StartActivity.
		Context xApp = Phone.device("127.0.0.1", "255.0.0.0");
		assertTrue(xApp instanceof PowerGridApp);
		assertEquals(StartActivity.class.getName(), xApp.getPackageManager().getLaunchIntentForPackage(xApp.getPackageName()).getComponent().getClassName());
		ActivityController<StartActivity> xStart = Phone.start();
		Phone.idle(300);
		StartActivity xSA = xStart.get();
		TextView xVer = (TextView) xSA.findViewById(R.id.lblVersion);
		// endsWith allows any text before the version and build number; the message argument
		// prints the actual label when the check fails.
		assertTrue(xVer.getText().toString(), xVer.getText().toString().endsWith("v1.0 (1)"));
		// With no host used yet, the last-host button shows the but_last_empty string.
		assertEquals(xSA.getString(R.string.but_last_empty), ((TextView) xSA.findViewById(R.id.btnLastTextDesc)).getText().toString());
	}

	/** The label of a three-slice button, the child drawn over its slices. */
	private static String label(ViewGroup p_xButton) {
		// Relies on child 1 being the label; any other child order fails with a
		// ClassCastException.
		return ((TextView) p_xButton.getChildAt(1)).getText().toString();
	}

	@Test
	public void threeSliceButtonsShowTheirLayoutText() throws Exception {
		Context xCtx = Phone.device("127.0.0.1", "255.0.0.0");
		for (Class<?> xClass : new Class<?>[] { ButtonA.class, ButtonB.class, ButtonLocked.class, ButtonUnlockable.class }) {
			// Each class needs both a (Context, AttributeSet) and a (Context) constructor, or
			// getConstructor throws and the test fails.
			Constructor<?> xWithAttrs = xClass.getConstructor(Context.class, AttributeSet.class);
			AttributeSet xLiteral = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Press").build();
			// An @string reference must be resolved to the resource's text, not shown as written.
			AttributeSet xRef = Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "@string/yes").build();
			assertEquals("Press", label((ViewGroup) xWithAttrs.newInstance(xCtx, xLiteral)));
			assertEquals(xCtx.getString(R.string.yes), label((ViewGroup) xWithAttrs.newInstance(xCtx, xRef)));
			// Built without attributes, every button class shows "TEST".
			assertEquals("TEST", label((ViewGroup) xClass.getConstructor(Context.class).newInstance(xCtx)));
		}
	}
}
