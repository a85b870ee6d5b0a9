/*
 * Shows the not-active notice as a cancelable dialog fragment without a frame, with the app's
 * default font on its heading and body text.
 */
package org.dalvevio.powergrid;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentDialogNotActive extends DialogFragment {
    static private final String TAG = "FragmentDialogNotActive";

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// The style must be set in onCreate, before the dialog is built; theme 0 keeps the default
	// theme for that style.
	setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View xView = inflater.inflate(R.layout.fragment_dialog_notactive, container, false);

	((TextView) xView.findViewById(R.id.pair_txt_head)).setTypeface(PowerGridApp.Get().GetFontDefault());
	((TextView) xView.findViewById(R.id.pair_txt_body)).setTypeface(PowerGridApp.Get().GetFontDefault());

	return xView;
    }
}
