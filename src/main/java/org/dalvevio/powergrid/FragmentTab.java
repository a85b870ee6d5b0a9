/*
 * Shows one WebView page whose address comes from a static URL shared by every instance, so
 * setmURL has to be called before the view is created or the page loaded is whatever was set last.
 * The view gets zoom, overview layout, JavaScript and a black background, and touches go to a
 * gesture detector.
 */
package org.dalvevio.powergrid;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FragmentTab extends FragmentBase {
	
	private static final String TAG = "FragmentTab";
	/**
	 * Static, so a value set for one tab applies to every instance created afterwards.
	 */
	private static String mURL = null;
	private WebView xView = null;
	private GestureDetector gDetector = null;
	
	
	public FragmentTab()
	{
		super();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		
		xView = (WebView) inflater.inflate(R.layout.fragment_tab_news, container, false);
		xView.getSettings().setSupportZoom(true);
		xView.setBackgroundColor(0xFF000000);
		xView.getSettings().setLoadWithOverviewMode(true);
		xView.getSettings().setJavaScriptEnabled(true);
		xView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		xView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	// The detector is built on the first touch and reused; its listener is the default
            	// one, and onTouch returns whatever the detector reports.
            	if(gDetector == null)
            		gDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener());
                return gDetector.onTouchEvent(event);
            }
        });
		xView.loadUrl(mURL);
		return xView;
	}

	public static String getmURL() {
		return mURL;
	}

	public static void setmURL(String mURL) {
		FragmentTab.mURL = mURL;
	}

	@Override
	public WebView getView() {
		return xView;
	}

	
}
