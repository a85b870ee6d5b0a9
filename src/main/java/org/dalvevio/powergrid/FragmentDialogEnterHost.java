/*
 * Shows a cancelable dialog asking for a host address and hands the outcome to an optional
 * StringResultListener. OK or the keyboard's Go action passes the field's text, Cancel passes
 * null, and the dialog then dismisses itself.
 */
package org.dalvevio.powergrid;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class FragmentDialogEnterHost extends DialogFragment implements android.widget.TextView.OnEditorActionListener,
	android.view.View.OnClickListener {
    static private final String TAG = "FragmentDialogEnterHost";

    protected StringResultListener m_xResultListener = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	Dialog xDlg = new Dialog(getActivity());
	xDlg.setCancelable(true);
	xDlg.setTitle("Enter Host Address");
	return xDlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	View xView = inflater.inflate(R.layout.fragment_dialog_enterhost, container, false);

	EditText xTxtHost = (EditText) xView.findViewById(R.id.txt_host);
	xTxtHost.setOnEditorActionListener(this);
	// simulate a tap so the field gets focus and the keyboard opens
	xTxtHost.post(new Runnable() {
	    @Override
	    public void run() {
		MotionEvent xME = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
			MotionEvent.ACTION_DOWN, 0, 0, 0);
		xTxtHost.dispatchTouchEvent(xME);
		xME.recycle();
		xME = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
			0, 0, 0);
		xTxtHost.dispatchTouchEvent(xME);
		xME.recycle();
	    }
	});

	View xBtnView = xView.findViewById(R.id.btn_cancel);
	xBtnView.setOnClickListener(this);

	xBtnView = xView.findViewById(R.id.btn_ok);
	xBtnView.setOnClickListener(this);

	return xView;
    }

    public interface StringResultListener {
	public abstract void setResult(String p_sResult);
    }

    public void setStringResultListener(StringResultListener p_xListener) {
	m_xResultListener = p_xListener;
    }

    /**
     * A listener set after closing gets nothing; reading the text needs the fragment's view to
     * exist.
     */
    protected void closeDialog(boolean p_bIsOk) {
	String sResult = null;

	if (p_bIsOk) {
	    EditText xTxtHost = (EditText) getView().findViewById(R.id.txt_host);

	    sResult = xTxtHost.getText().toString();
	    xTxtHost.setVisibility(View.GONE);
	}

	if (m_xResultListener != null) {
	    do {
		m_xResultListener.setResult(sResult);
	    } while (false);
	}

	this.dismiss();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	boolean bUsed = true;

	// Returns true only for Go, so other editor actions keep their default handling.
	if (actionId == EditorInfo.IME_ACTION_GO) {
	    closeDialog(true);
	} else {
	    bUsed = false;
	}

	return bUsed;
    }

    @Override
    public void onClick(View v) {
	// Any clicked view other than btn_ok counts as cancel.
	closeDialog(v.getId() == R.id.btn_ok);
    }
}
