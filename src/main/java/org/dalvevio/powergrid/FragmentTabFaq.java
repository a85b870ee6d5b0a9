/*
 * Shows the help page in a WebView and answers HTTP authentication challenges with fixed
 * credentials. The host is taken from the page URL once. The client proceeds only when a challenge
 * comes from that same host, compared case-insensitively. Challenges from any other host, or any
 * challenge when the URL yields no host, are cancelled.
 */
package org.dalvevio.powergrid;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FragmentTabFaq extends FragmentBase {

	private static final String TAG = "FragmentTabFaq";

	public FragmentTabFaq() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView xView = (WebView) inflater.inflate(R.layout.fragment_tab_faq, container, false);
		final String sUrl = "http://www.vendor.example/sites/power-grid-help/?Language=en";
		final String sAuthHost = Uri.parse(sUrl).getHost();
		xView.setWebViewClient(new WebViewClient() {
			    @Override
			    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			    	if (sAuthHost != null && sAuthHost.equalsIgnoreCase(host)) {
			    		handler.proceed("USERNAME", "PASSWORD");
			    	} else {
			    		handler.cancel();
			    	}
			    }
			});
		xView.loadUrl(sUrl);
		return xView;
	}
}
