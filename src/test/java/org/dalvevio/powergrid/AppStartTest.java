package org.dalvevio.powergrid;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
	@Test
	public void startTabShowsVersionAndNoLastHost() throws Exception {
		Phone.device("127.0.0.1", "255.0.0.0");
		ActivityController<StartActivity> xStart = Phone.start();
		Phone.idle(300);
		StartActivity xSA = xStart.get();
		TextView xVer = (TextView) xSA.findViewById(R.id.lblVersion);
		assertTrue(xVer.getText().toString(), xVer.getText().toString().endsWith("v1.0 (1)"));
		assertEquals(xSA.getString(R.string.but_last_empty), ((TextView) xSA.findViewById(R.id.btnLastTextDesc)).getText().toString());
	}
}
