/*
 * Entry activity that registers itself with PowerGridApp, sets up the tab host with a fixed start
 * tab, and starts a MenuBarClient download of menu content when a connection exists. Once that
 * content is in, addTabs adds one tab per downloaded item, using its bitmaps as state-dependent
 * icons. The tab host, the client, the network flag and the context are static, so they outlive
 * this instance and are shared with whatever reads them through the static getters. onPause and
 * onResume flip m_bActive, which IsActive reports. CreateDialog builds the help dialog, whose two
 * buttons only dismiss it.
 */
package org.dalvevio.powergrid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Vector;

import org.dalvevio.res.ButtonB;

/**
 * Entry activity of the application.
 * Holds the FixedFragmentTabHost in which the tab fragments are created, picks the content language
 * for the menu download and offers some dialog handling.
 */
public class StartActivity extends FragmentActivity
{
	private static final String TAG = "PowerGridActivity";

	// members: static   
	private static FixedFragmentTabHost m_xTabHost;
	/**
	 * The only id CreateDialog builds; any other id yields null.
	 */
	protected static final int DIALOG_HELP_ID = 11211;
	
	/**
	 * Cached result of the last hasNetworkConnection call; it stays stale until that method runs
	 * again.
	 */
	private static boolean hasNetworkConnection = false;
	/**
	 * Set to each newly created instance in onCreate, so it points at the most recent one.
	 */
	private static Context _CONTEXT = null;

	/**
	 * Assigned only when onCreate finds a connection; otherwise it keeps its earlier value, which
	 * may be null.
	 */
	private static MenuBarClient MBC = null;
	
	// members: non-static
	private boolean m_bIsActive = false;

	public AlertDialog m_xFindDialog;
	public Vector<String> m_asServers = new Vector<String>();
	/**
	 * Starts true and is cleared in onPause, so it reflects whether the activity is in the
	 * foreground.
	 */
	public boolean m_bActive = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate( savedInstanceState );

		// Registration comes first so the app object knows this activity before the layout and
		// tabs are built.
		PowerGridApp.Get().onCreateStartActivity( this );

		set_CONTEXT(this);
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) 
		{
			// permitAll lifts every thread-policy check on this thread, so work here such as
			// network access is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		setContentView( R.layout.main );

		DisplayMetrics xDM = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( xDM );

		// For example, language "de" becomes "DE" and maps to "de", while "zh" with country TW
		// maps to "en".
		String language = GetCountry(Locale.getDefault().getLanguage().toString().toUpperCase()); 

		m_xTabHost = (FixedFragmentTabHost)findViewById( android.R.id.tabhost );
		// setup must run before addTab; tab fragments are placed into R.id.realtabcontent.
		m_xTabHost.setup( this, getSupportFragmentManager(), R.id.realtabcontent );
		addTab( "start", "START", R.drawable.tab_icon_start, FragmentTabStart.class );
		
		
		// Puts the mapped language code into the menu content download address.
		String dowloadURL = "http://www.vendor.example/frontend." + language + ",2,powergrid,400,400.dll";

		if(hasNetworkConnection())
		{
			MBC = new MenuBarClient(this);
			MBC.execute(dowloadURL);
		}

		// Re-runs the network check only to refresh the static flag; the result is not used here.
		if(MenuBarClient.isInitialized() && MenuBarClient.isContentDownloaded())
		{
			hasNetworkConnection();
		}
		
		
    }
	/**
	 * May return null when no connection was found at the first onCreate.
	 */
	public static MenuBarClient getMenuBarClient()
	{
		return MBC;
	}
    @Override
	public void onDestroy()
    {
    	Log.v(TAG, "onDestroy");
    	
		// Unregisters from the app before the framework tears the activity down.
		PowerGridApp.Get().onDestroyStartActivity();
    	
    	super.onDestroy();
    }

    protected static FixedFragmentTabHost getFixedFragmentTabHost()
    {
    	return m_xTabHost;
    }

	@Override
	public void onPause()
	{
		Log.v(TAG, "onPause");

		m_bActive = false;
		super.onPause();	
	}
	
	@Override
	public void onResume()
	{	
		super.onResume();
		Log.v(TAG, "onResume");
		
		m_bActive = true;
	}
	
	/**
	 * Adds tabs only when the client has initialized, its content is downloaded and a connection
	 * exists. An exception while reading the item count, including from a null client, leaves size
	 * at 0, so no tabs are added. An exception from one addTab call is swallowed, so only that
	 * item's tab is skipped.
	 */
	public void addTabs()
	{
		int size = 0;
		if(MenuBarClient.isInitialized() && MenuBarClient.isContentDownloaded() && hasNetworkConnection())
		{
			try
			{
				size = MBC.getAllItems().size();
			}
			catch(Exception e)
			{
				
			}
			for(int i = 0 ; i < size ; i++)
			{
					String name = getMenuBarClient().getAllItems().get(i).getTitle();
					Bitmap regularBitmap = getMenuBarClient().getAllItems().get(i).getIconRegularImage();
					Bitmap activeBitmap = getMenuBarClient().getAllItems().get(i).getIconActiveImage();
					Bitmap pressBitmap = getMenuBarClient().getAllItems().get(i).getIconPressImage();
					try
					{
						addTab( name, name, regularBitmap, activeBitmap, pressBitmap, FragmentTab.class );
					}
					catch(Exception e)
					{
						
					}
			}
		}
	}
	
	/**
	 * Inflates with the tab widget as parent only for layout params; attachToRoot is false because
	 * the host attaches the indicator itself.
	 */
	private void addTab(String p_sTag, String p_sLabel, int p_iIcon, Class<?> p_xClass)
	{
		View xTabIndicator = LayoutInflater.from( this ).inflate( R.layout.tab_indicator, m_xTabHost.getTabWidget(), false );
		TextView xTitle = (TextView)xTabIndicator.findViewById( R.id.title );
				 xTitle.setText( p_sLabel );
				 xTitle.setTypeface( PowerGridApp.Get().GetFontDefault() );
		((ImageView)xTabIndicator.findViewById(R.id.icon))
			.setImageResource( p_iIcon );
		
		m_xTabHost.addTab( m_xTabHost.newTabSpec( p_sTag ).setIndicator( xTabIndicator ), p_xClass, null );
	}
	/**
	 * Same as the resource variant, but the icon switches bitmap with the tab's state.
	 */
	private void addTab(String p_sTag, String p_sLabel, Bitmap p_xIcon, Bitmap activeBitmap, Bitmap pressBitmap, Class<?> p_xClass)
	{
		View xTabIndicator = LayoutInflater.from( this ).inflate( R.layout.tab_indicator, m_xTabHost.getTabWidget(), false );
		TextView xTitle = (TextView)xTabIndicator.findViewById( R.id.title );
				 xTitle.setText( p_sLabel );
				 xTitle.setTypeface( PowerGridApp.Get().GetFontDefault() );
		// The pressed and active (selected tab) icons show in those states where they loaded.
		StateListDrawable xIcon = new StateListDrawable();
		if( pressBitmap != null ) xIcon.addState( new int[] { android.R.attr.state_pressed }, new BitmapDrawable( getResources(), pressBitmap ) );
		if( activeBitmap != null ) xIcon.addState( new int[] { android.R.attr.state_selected }, new BitmapDrawable( getResources(), activeBitmap ) );
		// StateListDrawable uses the first matching state, so the wildcard fallback must come
		// last; the pressed icon wins over the selected one when both apply.
		xIcon.addState( StateSet.WILD_CARD, new BitmapDrawable( getResources(), p_xIcon ) );
		((ImageView)xTabIndicator.findViewById(R.id.icon))
			.setImageDrawable( xIcon );
		
		m_xTabHost.addTab( m_xTabHost.newTabSpec( p_sTag ).setIndicator( xTabIndicator ), p_xClass, null );
	}
	
	
	
	public boolean IsActive()
	{
		return( m_bActive );
	}
	
	/**
	 * Counts a network only when its type name is WIFI or MOBILE and it is connected; other types
	 * leave the result false. The outcome is stored in the static flag and then returned.
	 */
	protected boolean hasNetworkConnection()
	{
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo)
		{
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}

		setHasNetworkConnection((haveConnectedWifi || haveConnectedMobile)? true : false);
		return getHasNetworkConnection();
	}
	private void setHasNetworkConnection(boolean b)
	{
		hasNetworkConnection = b;
	}
	protected static boolean getHasNetworkConnection()
	{
		return hasNetworkConnection;
	}
	
	/**
	 * Maps an upper-case language code to a content code; for example, "FR" gives "fr", "IT" gives
	 * "en", and "ZH" gives "cn" only when the device country is CN.
	 */
	private String GetCountry(String CountryCode)
	{
		return CountryCode.compareTo("DE") == 0 ?  "de" :
		   CountryCode.compareTo("EN") == 0 ?  "en" :
		   CountryCode.compareTo("FR") == 0 ?  "fr" :
		   CountryCode.compareTo("ES") == 0 ?  "es" :
		   CountryCode.compareTo("RU") == 0 ?  "ru" :
		   CountryCode.compareTo("PT") == 0 ?  "pt" :
		   CountryCode.compareTo("ZH") == 0 ? (Locale.getDefault().getCountry().toUpperCase().equals("CN") ? "cn" : "en") :
		   "en";
	}
	
	
	protected Dialog CreateDialog(int id, Context context, final String linkTo)
	{
		Dialog dialog = null;
		
		switch(id)
		{
			case DIALOG_HELP_ID:
				dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);			
				dialog.setContentView(R.layout.dialog_help);
	
				TextView tvHeader = (TextView)dialog.findViewById(R.id.dialog_help_tvHeader);
				tvHeader.setTypeface(PowerGridApp.Get().GetFontDefault());
				TextView tvText   = (TextView)dialog.findViewById(R.id.dialog_help_tvText);
				tvText.setTypeface(PowerGridApp.Get().GetFontDefault());
	
				// The listeners need a final variable, and dialog is assigned twice, so it cannot
				// be captured directly.
				final Dialog fDialog = dialog;
	
				ButtonB xButton = ((ButtonB)dialog.findViewById(R.id.dialog_help_btn_yes));
						xButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						fDialog.dismiss();
					}
				});
	
				xButton = ((ButtonB)dialog.findViewById(R.id.dialog_help_btn_no));
						xButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						fDialog.dismiss();
					}
				});
				break;
		
			default:
				dialog = null;
				break;
		}

		return dialog;
	}

	public static Context get_CONTEXT()
	{
		return _CONTEXT;
	}

	/**
	 * An instance method writing a static field, so every call replaces the context for all
	 * readers.
	 */
	public void set_CONTEXT(Context _CONTEXT)
	{
		StartActivity._CONTEXT = _CONTEXT;
	}
	
}
