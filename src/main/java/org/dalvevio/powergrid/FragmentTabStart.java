/*
 * Drives the start screen: it shows the last-used server and whether it answers, lets the user
 * scan for servers or type an address, and passes the chosen address to the app to connect. From
 * onStart until onStop or the next SelectServer, RefreshLastWorker polls the last host every five
 * seconds and feeds each reply to UpdateBtnLast. Scan results arrive through the ServerFinder
 * callbacks and are shown by rebuilding the find dialog.
 */
package org.dalvevio.powergrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import org.dalvevio.res.ButtonB;

public class FragmentTabStart extends FragmentBase implements ServerFinder.Listener {

	private static final String TAG = "FragmentTabStart";

	public Vector<String> m_asServers = new Vector<String>();
	public AlertDialog m_xFindDialog;
	private ServerFinder m_xServerFinder;
	private String m_sLastHost = "";
	/**
	 * Static, so the count of connect attempts is shared by all instances and outlives recreation
	 * of this fragment.
	 */
	private static int connectCounter = 0; 

	private RefreshLastWorker m_xRefreshLast = new RefreshLastWorker();

	public FragmentTabStart() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here and shut in onDestroy; the scan button and the refresh worker both call it,
		// and it is null after onDestroy.
		m_xServerFinder = new ServerFinder(getActivity(), this);
	}

	

	@Override
	public void onDestroy() {
		m_xServerFinder.Shut();
		m_xServerFinder = null;
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View xView = inflater.inflate(R.layout.fragment_tab_start, container, false);

		TextView lblVer = (TextView) xView.findViewById(R.id.lblVersion);
		String sVer = lblVer.getText() + PowerGridApp.gs_sVersion;
		lblVer.setTypeface(PowerGridApp.Get().GetFontDefault());
		lblVer.setText(sVer);

		TextView btnLastInfo = (TextView) xView.findViewById(R.id.btnLastTextHost);
		btnLastInfo.setTypeface(PowerGridApp.Get().GetFontDefaultB());
		btnLastInfo = (TextView) xView.findViewById(R.id.btnLastTextDesc);
		btnLastInfo.setTypeface(PowerGridApp.Get().GetFontDefault());

		Button b = (Button) xView.findViewById(R.id.btnScan);
		b.setTypeface(PowerGridApp.Get().GetFontDefault());
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_asServers.clear();
				m_xServerFinder.DoScan();
				UpdateFindDialog();
			}
		});

		b = (Button) xView.findViewById(R.id.btnGo);
		b.setTypeface(PowerGridApp.Get().GetFontDefault());
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the address last stored by DoConnect; a null or empty value only counts an
				// attempt and does not connect.
				String sServer = PowerGridApp.GetSettings().GetS("serverAddr");
				DoConnect(sServer);
			}
		});

		xView.findViewById(R.id.btnLast).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DoConnect(m_sLastHost);
			}
		});

		return xView;
	}

	@Override
	public void onStart() {
		super.onStart();
		String sSrv = PowerGridApp.GetSettings().GetS("serverAddr");
		// (Re)Select the stored server
		SelectServer(sSrv);
	}

	@Override
	public void onStop() {
		// Cancel pending heartbeat-requests
		m_xRefreshLast.cancel();
		super.onStop();
	}

	
	public void SelectServer(String p_sHost) {
		// A null host is treated as empty, which clears the button and starts no polling.
		String s = p_sHost == null ? "" : p_sHost;

		// Cancel pending heartbeat-requests
		m_xRefreshLast.cancel();

		// Set new host and clear UI for the moment
		m_sLastHost = s;
		// Passing the host as the address argument shows it with an empty name and an offline icon
		// until the first reply arrives.
		UpdateBtnLast("", m_sLastHost, "", false);

		// Trigger refresh to attempt to get new info 
		if (m_sLastHost.length() != 0) {
			// Runs the first query at once; each run then schedules the next five seconds later.
			m_xRefreshLast.run();
		}
	}

	public void UpdateBtnLast(String p_sHost, String p_sIP, String p_sDesc, boolean p_bIsOnline) {
		// Replies can arrive after the view is gone, and without a view nothing is updated.
		if (getView() == null) {
			return;
		}
		if (p_sIP.length() != 0) {
			p_sDesc = p_sDesc.replace('_', ' ');

			TextView xTextView = ((TextView) getView().findViewById(R.id.btnLastTextHost));
			// Values are HTML-escaped before going into the format string because the result is
			// parsed as HTML.
			xTextView.setText(Html.fromHtml(String.format(this.getResources().getString(R.string.but_last_host), TextUtils.htmlEncode(p_sHost))));
			xTextView.setVisibility(View.VISIBLE);

			xTextView = ((TextView) getView().findViewById(R.id.btnLastTextDesc));
			xTextView.setText(Html.fromHtml(String.format(this.getResources().getString(R.string.but_last_desc), TextUtils.htmlEncode(p_sIP), TextUtils.htmlEncode(p_sDesc))));
		} else {
			TextView xTextView = ((TextView) getView().findViewById(R.id.btnLastTextHost));
			xTextView.setText("");
			xTextView.setVisibility(View.GONE);

			xTextView = ((TextView) getView().findViewById(R.id.btnLastTextDesc));
			xTextView.setText(R.string.but_last_empty);
		}
		if (p_bIsOnline) {
			ImageView xImg = ((ImageView) getView().findViewById(R.id.btnLastIcon));
			xImg.setImageResource(R.drawable.icon_comp_on);
			getView().findViewById(R.id.btnLastArrow).setVisibility(View.VISIBLE);

			getView().findViewById(R.id.btnLast).setClickable(true);
		} else {
			getView().findViewById(R.id.btnLast).setClickable(false);
			getView().findViewById(R.id.btnLastArrow).setVisibility(View.INVISIBLE);

			ImageView xImg = ((ImageView) getView().findViewById(R.id.btnLastIcon));
			xImg.setImageResource(R.drawable.icon_comp_off);
		}
	}

	/**
	 * Heartbeat poller: each run starts a background query of m_sLastHost and schedules itself
	 * again on the handler. cancel removes the pending run and stops the latest task.
	 */
	private class RefreshLastWorker implements Runnable {

		private Handler m_xHandler = new Handler();

		private AsyncTask<String, Void, String[]> m_xRefreshTask = null;

		public void run() {
			m_xRefreshTask = new AsyncTask<String, Void, String[]>() {
				// The queried address becomes the middle element, so UpdateBtnLast receives name,
				// address and description in its parameter order.
				@Override protected String[] doInBackground(String... p_s) {
					// Query host
					String[] asResponse = m_xServerFinder.GetServerInfoFromAddress(p_s[0]);

					// Extract info from response and combine it into result-array: {servername, address, description}
					return asResponse != null ? new String[]{asResponse[0], p_s[0], asResponse[1]} : null;
				}

				@Override protected void onPostExecute(String[] p_asRes) {
					if (p_asRes != null) {
						// Got reply -> update UI elements
						UpdateBtnLast(p_asRes[0], p_asRes[1], p_asRes[2], true);
					} else {
						// Failed to connect or parse response -> clear UI
						UpdateBtnLast("", "", "", false);
					}
				}
			};
			// Repeat task in 5 seconds again
			synchronized (m_xHandler) {
				// Posted before the task starts, so polling goes on even when a query fails;
				// cancel removes it under the same lock.
				m_xHandler.postDelayed(this, 5000);
			}
			m_xRefreshTask.execute(m_sLastHost);
		}

		public void cancel() {
			synchronized (m_xHandler) {
				m_xHandler.removeCallbacks(this);
			}
			if (m_xRefreshTask != null) {
				// Passing true interrupts a running query, and a cancelled AsyncTask does not call
				// onPostExecute.
				m_xRefreshTask.cancel(true);
			}
		}
	}

	public void DoConnect(String p_sServer) {
		connectCounter++;
		// Every third connect attempt offers the help dialog
		if(connectCounter == 3)
		{
			// The sequence 1, 2, 3→0 means calls 3, 6, 9 and so on reach this block. Calls with an
			// empty address count too.
			connectCounter = 0;
			for(int i = 0;i<StartActivity.getMenuBarClient().getAllItems().size();i++)
			{
				StartActivity.getMenuBarClient().getAllItems().get(i).getTitle();
			}
			if(StartActivity.getHasNetworkConnection())
			{
				CreateDialog(StartActivity.DIALOG_HELP_ID, 2).show();
			}


		}
		if (p_sServer != null && p_sServer.length() > 0) {
			// Stored first so the Go button and onStart use this address next time.
			PowerGridApp.GetSettings().Put("serverAddr", p_sServer);
			PowerGridApp.Get().DoConnect(p_sServer);
		}
	}
	/**
	 * Builds the help dialog only for DIALOG_HELP_ID and returns null for any other id or when
	 * StartActivity has no context. The yes button switches tabs to the second menu item's title,
	 * ignoring any failure.
	 */
	protected Dialog CreateDialog(int id, int i) {

		Dialog helpDialog = null;
		if(StartActivity.get_CONTEXT() != null)
		{
			switch (id) {
			case StartActivity.DIALOG_HELP_ID:
			{

				helpDialog = new Dialog(StartActivity.get_CONTEXT(), android.R.style.Theme_Translucent_NoTitleBar);
				helpDialog.setContentView(R.layout.dialog_help);
				TextView tvHeader = (TextView) helpDialog.findViewById(R.id.dialog_help_tvHeader);
				tvHeader.setTypeface(PowerGridApp.Get().GetFontDefault());
				TextView tvText = (TextView) helpDialog.findViewById(R.id.dialog_help_tvText);
				tvText.setTypeface(PowerGridApp.Get().GetFontDefault());
				final Dialog dialog = helpDialog;

				ButtonB yesButton = (ButtonB) helpDialog.findViewById(R.id.dialog_help_btn_yes);
				yesButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						FixedFragmentTabHost myHost = StartActivity.getFixedFragmentTabHost();
						try
						{
							myHost.onTabChanged(StartActivity.getMenuBarClient().getAllItems().get(1).getTitle());
						}
						catch(Exception e)
						{
							//TODO: GUI MESSAGE 
						}
						dialog.dismiss();
					}
				});

				ButtonB noButton = (ButtonB) helpDialog.findViewById(R.id.dialog_help_btn_no);
				noButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
			break;

			default:
				break;
			}
		}
		return helpDialog;
	}
	@Override
	public void OnServerFound(String p_sServer, String p_sVersion, String p_sID, String p_sIP) {
		// Name and IP joined by one space, the format UpdateFindDialog parses back.
		m_asServers.add(p_sServer + " " + p_sIP);
		UpdateFindDialog();
	}

	@Override
	public void OnFindDone() {

	}

	

	public void UpdateFindDialog() {
		// The dialog is rebuilt on every change, so the previous one is dismissed first to avoid
		// stacking.
		if (m_xFindDialog != null) {
			m_xFindDialog.dismiss();
			m_xFindDialog = null;
		}

		// Slot 0 is always the manual entry, so server i sits at index i + 1; three servers give
		// four items.
		final CharSequence[] items = new CharSequence[m_asServers.size() + 1];
		items[0] = "Enter IP Address";
		for (int i = 0; i < m_asServers.size(); i++) {
			items[i + 1] = m_asServers.get(i);
		}

		AlertDialog.Builder dlgbld = new AlertDialog.Builder(getActivity());
		dlgbld.setTitle(R.string.select_host_to_connect);
		dlgbld.setCancelable(true);
		dlgbld.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int item) {
				if (item == 0) {
					FragmentDialogEnterHost xDlg = new FragmentDialogEnterHost();
					xDlg.setStringResultListener(new FragmentDialogEnterHost.StringResultListener() {
						@Override
						public void setResult(String p_sResult) {
							if (p_sResult != null) {
								DoConnect(p_sResult);
							}
						}
					});
					xDlg.show(getActivity().getSupportFragmentManager(), "dialog_enterhost");
				} else if (item > 0) {
				String asItems[] = items[item].toString().split(" ");
				if (asItems.length >= 2) {
					String sServer = asItems[1];
					DoConnect(sServer);
				}
			}
		}
	});

		m_xFindDialog = dlgbld.create();
	m_xFindDialog.show();
}


}
