/*
 * An activity that shows a horizontal dock of tab buttons above a pane holding one TabView at a
 * time. It also manages an overlay for the alert panel (index -1) and lock and purchase overlays.
 * Init builds one TabBtn and one TabView per entry of the "t" array. ActivateTab records the
 * wanted index and posts SwitchTab to the UI queue, and SwitchTab swaps the pane content and sets
 * overlay visibility. A self-reposting Tick runs every 25 ms: it retries loading tab button
 * resources and ticks the visible alert panel, or otherwise the current tab. Index -2 means no tab
 * is shown.
 */
package org.dalvevio.powergrid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Vector;

import org.dalvevio.json.JSONArray;
import org.dalvevio.json.JSONObject;
import org.dalvevio.res.ButtonB;

/**
 * GUI tab container 
 */
public class TabsActivity extends Activity
{
	/** tag for logcat output */
	private static final String TAG = "TabsActivity";
    /**
     * Delay in milliseconds between Tick runs.
     */
    private static final long TICK_INTERVAL = 25;
    /**
     * Static, so it outlives any one instance. onResume reads it and clears it.
     */
    private static boolean purchasedSomething = false;
    protected static PlayStoreActivity gpiap = null;
    private ImageView m_bg_iap_img;
    private TextView m_tvText;
    private TextView m_tvHeader;
    private ButtonB btn_Purchase;
	
	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tabs);


		// Tablets are locked to sensor landscape; a failure is only printed.
		if (PowerGridApp.isTablet)
		{
			try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
			
		}

		m_xScrTabs = (HorizontalScrollView)findViewById(R.id.scrVH);
		m_xScrView = (FrameLayout)findViewById(R.id.scrVV);
        m_xAlertView = (FrameLayout)findViewById(R.id.scrVV_alert);
        m_xLockView = (RelativeLayout)findViewById(R.id.scrVV_lock);
        m_bg_iap_img = (ImageView)m_xLockView.findViewById(R.id.bgnd_iap);
        m_tvText = (TextView)m_xLockView.findViewById(R.id.tvText);
        m_tvHeader = (TextView)m_xLockView.findViewById(R.id.tvHeader);
        m_xPurchaseView = (RelativeLayout)findViewById(R.id.scrVV_purchase);
		
		// Fix dimensions
		m_xScrTabs.setLayoutParams(new LinearLayout.LayoutParams(
			PowerGridApp.m_iScreenW, PowerGridApp.m_iBlockSize));
		// The pane and each overlay share one size: the full screen minus the dock row.
		m_xScrView.setLayoutParams(new FrameLayout.LayoutParams(
			PowerGridApp.m_iScreenW, PowerGridApp.m_iScreenH-PowerGridApp.m_iBlockSize));
        m_xAlertView.setLayoutParams(new FrameLayout.LayoutParams(
                PowerGridApp.m_iScreenW, PowerGridApp.m_iScreenH-PowerGridApp.m_iBlockSize));
        m_xLockView.setLayoutParams(new FrameLayout.LayoutParams(
                PowerGridApp.m_iScreenW, PowerGridApp.m_iScreenH-PowerGridApp.m_iBlockSize));
        m_xLockView.setVisibility(View.GONE);
        // Wraps " two " and " additional " from the layout text in colored font tags, then renders
        // the result as HTML.
        String textViewText = String.valueOf(m_tvText.getText()).replace(" two ", "<font color='#65c3f7'> two </font>").replace(" additional ", "<font color='#65c3f7'> additional </font>");
        m_tvText.setText(Html.fromHtml(textViewText));
        m_tvText.setTypeface(PowerGridApp.Get().GetFontDefault());
        m_tvHeader.setTypeface(PowerGridApp.Get().GetFontDefaultB());
        m_xPurchaseView.setLayoutParams(new FrameLayout.LayoutParams(
                PowerGridApp.m_iScreenW, PowerGridApp.m_iScreenH-PowerGridApp.m_iBlockSize));
        m_xPurchaseView.setVisibility(View.GONE);
        btn_Purchase = (ButtonB)m_xPurchaseView.findViewById(R.id.btn_purchase);
        btn_Purchase.setVisibility(View.GONE);
		
        // Unlock jumps to the second-to-last tab, which CheckTabIsLimited treats as the purchase
        // tab.
        m_xLockView.findViewById(R.id.btn_unlock).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if(m_axTabBtns != null) {
                    PowerGridApp.Get().SwitchTab(m_axTabBtns.size() - 2);
                }
            }
        });
        m_xPurchaseView.findViewById(R.id.btn_purchase).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                StartPlayStore();
            }
        });
		
		// remember tabs activity
		PowerGridApp.Get().onCreateTabsActivity(this);
		
		// start activity cycle
		m_xScrView.post(m_xTickRunnable);
	}
	////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onDestroy()
	{
		// The tick loop is cancelled before Shut clears the lists, so Tick never runs against a
		// torn-down state.
		m_xScrView.removeCallbacks(m_xTickRunnable);
		Shut();
		super.onDestroy();
		
		PowerGridApp.Get().onDestroyTabsActivity();
	}

    ////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStop()
    {
        super.onStop();
        Log.v(TAG, "onStop");
        // The activity is marked inactive before its bitmaps are freed, so Tick stops reloading
        // them; the resource manager is then deactivated too.
        SetActive(false);
        InvalidateBitmaps();
        ResourceMgr.Get().SetActive(false);
    }
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onStart()
    {
        super.onStart();
        Log.v(TAG, "onStart");
        // Reverse of onStop: the resource manager is enabled first, then ticking resumes.
        ResourceMgr.Get().SetActive(true);
        SetActive(true);
    }
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        // After a purchase, the app is asked to switch to the index just before the first limited
        // custom tab. Example: if that tab is 5, SwitchTab gets 4.
        CheckTabIsLimited();
        if (getPurchasedSomething() == true){
            setPurchasedSomething(false);
            if (getFirstCustomTabIndex() != -1) {
                PowerGridApp.Get().SwitchTab(getFirstCustomTabIndex() - 1);
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void finish()
    {
        // Shut runs again in onDestroy; on already-cleared lists it just removes nothing.
        Shut();
        super.finish();
    }
    ////////////////////////////////////////////////////////////////////////////////
    public void StartPlayStore(){
        Intent intent = new Intent(this, PlayStoreActivity.class);
        startActivity(intent);
    }
    ////////////////////////////////////////////////////////////////////////////////
	public void Init(JSONObject p_xData)
	{
		// Clears any earlier tabs, so a repeated Init replaces them rather than appending.
		Shut();

        LinearLayout pScrTabs = (LinearLayout)m_xScrTabs.getChildAt(0);

        // Dock-wide values, 0 if absent, are copied into each tab's JSON so every TabBtn and
        // TabView can read them.
        long iTAO = p_xData.optLong("tao");
        long iTBG = p_xData.optLong("tbg");

        JSONArray axTabs = p_xData.optJSONArray("t");
		
		// Create tabs
		for(int i=0; i<axTabs.length(); i++)
		{
            JSONObject xTab = axTabs.getJSONObject(i);
            xTab.putOpt("tao", iTAO);
            xTab.putOpt("tbg", iTBG);

			// The button keeps its index i; the click handler reads it back from the view.
			TabBtn pTab = new TabBtn(this, i);
			pTab.Init(xTab);
			m_axTabBtns.add(pTab);
			pScrTabs.addView(pTab);
			
			pTab.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int iIdx = ((TabBtn)v).m_iIdx;
					// Tab clicks are ignored while the alert panel is showing.
					boolean bAlertVis = m_xTabAlert != null && m_xTabAlert.getVisibility() == View.VISIBLE;
					if (!bAlertVis)
					    PowerGridApp.Get().SwitchTab(iIdx);
				}
			});
			
			TabView pTV = new TabView(this, xTab);
			m_axTabViews.add(pTV);
		}
		// The flag is set from the posted message, so the next Tick retries loading the resources
		// of the new buttons.
		m_xScrView.post(new Runnable() { public void run() { m_bTabBtnsInvalid = true; } });
		// An out-of-range wanted index, including -1, falls back to the first tab.
		if (m_iWantIdx<0 || m_iWantIdx>=m_axTabViews.size())
		{
			m_iWantIdx = 0;
		}
	}
    ////////////////////////////////////////////////////////////////////////////////
	public void Shut()
	{
		// Cancels any pending switch. Setting m_iCurIdx to -2 stops Tick from ticking a tab, and
		// the next SwitchTab always counts as a change. The alert panel survives.
		m_xScrView.removeCallbacks(m_xSwitchTabRunnable);
		LinearLayout pScrTabs = (LinearLayout)m_xScrTabs.getChildAt(0);
		pScrTabs.removeAllViews();
		m_xScrView.removeAllViews();
		m_axTabBtns.clear();
		m_axTabViews.clear();
		m_iCurIdx = -2;
	}
    ////////////////////////////////////////////////////////////////////////////////
	public void ActivateTab(int p_iIdx)
	{
		// The pending switch is removed before posting, so rapid calls collapse into one switch
		// using the latest index.
		m_xScrView.removeCallbacks(m_xSwitchTabRunnable);
		m_iWantIdx = p_iIdx;
		m_xScrView.post(m_xSwitchTabRunnable);
	}
    ////////////////////////////////////////////////////////////////////////////////
    public void ActivateTab(String p_sFullName)
    {
        m_xScrView.removeCallbacks(m_xSwitchTabRunnable);

        // A null or unknown name falls back to tab 0, and "$alert$" selects the alert panel (-1).
        m_iWantIdx = 0;

        if (p_sFullName!=null)
        {
            if (!p_sFullName.equals("$alert$"))
            {
                for (int i=0; i<m_axTabViews.size(); i++)
                {
                    TabView xTV = m_axTabViews.get(i);
                    if (xTV.GetFullName().equals( p_sFullName ))
                    {
                        m_iWantIdx = i;
                        break;
                    }
                }
            }
            else
            {
                m_iWantIdx = -1;
            }
        }
        m_xScrView.post(m_xSwitchTabRunnable);
    }
    ////////////////////////////////////////////////////////////////////////////////
	public TabView GetTabView(int p_iIdx)
	{
		if (p_iIdx==-1)
		{	// return alert view
			// The alert panel is created lazily and invisibly, in its own overlay, at full screen
			// height.
			if (m_xTabAlert==null)
			{
				m_xTabAlert = new TabView(this);
				m_xTabAlert.setVisibility(View.INVISIBLE);
				m_xAlertView.addView(m_xTabAlert, new FrameLayout.LayoutParams(
								PowerGridApp.m_iScreenW, PowerGridApp.m_iScreenH));
			}
			return m_xTabAlert;
		}
		else
		if (p_iIdx>=0 && p_iIdx<m_axTabViews.size())
		{	// tab N
			return m_axTabViews.get(p_iIdx);
		}
		return null;
	}
    ////////////////////////////////////////////////////////////////////////////////
	public int getSelectedTabIdx()
	{
		return m_iWantIdx;	
	}
    ////////////////////////////////////////////////////////////////////////////////
    public String getSelectedTabFullName()
    {
        // Returns "$alert$" for -1 and the tab name for a valid index. Otherwise it returns null,
        // as for -2 before Init.
        return (m_iWantIdx>=-1 && m_iWantIdx<m_axTabViews.size()) ? m_iWantIdx==-1 ? "$alert$" : m_axTabViews.get(m_iWantIdx).GetFullName() : null;
    }
    ////////////////////////////////////////////////////////////////////////////////
	public void InitCtrls(int p_iTab, JSONObject p_xData)
	{
		TabView pTV = GetTabView(p_iTab);
		if (pTV!=null)
		{
			pTV.InitCtrls(p_xData);
		}
		// Alert visibility follows its controls only while the alert is not the current tab.
		// Whenever the state flips, the soft keyboard is hidden.
		if (p_iTab == -1 && m_xTabAlert!=null && m_iCurIdx != -1)
		{	
			boolean bVisWant = m_xTabAlert.HasVisibleCtrl();
			boolean bVisHave = m_xTabAlert.getVisibility() == View.VISIBLE;
			if (bVisWant != bVisHave)
			{	// show the alert view only when it has visible controls,
				// and hide the soft keyboard
				m_xTabAlert.setVisibility(bVisWant ? View.VISIBLE : View.INVISIBLE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(m_xTabAlert.getWindowToken(), 0);
			}
		}
	}
    ////////////////////////////////////////////////////////////////////////////////
	public void InvalidateBitmaps()
	{
		for(TabBtn xTB : m_axTabBtns)
		{
			xTB.InvalidateBitmaps();
		}
		for(TabView xTV : m_axTabViews)
		{
			xTV.InvalidateBitmaps(true);
		}
		// Makes Tick reload the button resources.
		m_bTabBtnsInvalid = true;
	}

    ////////////////////////////////////////////////////////////////////////////////
	/** switch active tab: mark the tab button active, scroll it into view and
	 * show the tab view in the vertical scroll view */
	private void SwitchTab()
	{
		int iIdx = m_iWantIdx;

		// The tab change runs only when the index differs; otherwise only the overlays are
		// rechecked.
		if (m_iCurIdx != iIdx)
		{
			for(int i=0; i<m_axTabBtns.size(); i++)
			{
				TabBtn pTab = m_axTabBtns.get(i);
				boolean bActive = i == iIdx;
				pTab.SetActive(bActive);
				if (bActive)
				{	// orientate scroll view if new tab button is 
					// entirely outside the current view
					Rect xTabRect = new Rect();
					Rect xScrollRect = new Rect();
					pTab.getHitRect(xTabRect);
					m_xScrTabs.getDrawingRect(xScrollRect);
					// The dock scrolls only when the active button lies wholly outside the visible
					// strip.
					if (!Rect.intersects(xTabRect, xScrollRect))
					{
						m_xScrTabs.scrollTo(xTabRect.left, xTabRect.top);
					}
				}
			}
			// The pane is cleared. For -1 it stays empty while the alert overlay is shown.
			m_xScrView.removeAllViews();
			
			TabView pTV = GetTabView(iIdx);	
			// The alert panel (-1) stays in its own overlay: it shows there while it is the current
			// tab, and otherwise while it has a visible control.
			if (iIdx != -1) m_xScrView.addView(pTV);
			if (m_xTabAlert != null) m_xTabAlert.setVisibility(iIdx == -1 || m_xTabAlert.HasVisibleCtrl() ? View.VISIBLE : View.INVISIBLE);

			m_iCurIdx = iIdx;

            CheckTabIsLimited();
		}
        else
        {
            CheckTabIsLimited();
        }
	}
    ////////////////////////////////////////////////////////////////////////////////
    protected int getFirstCustomTabIndex()
    {
        // Returns the first tab whose custom index is at or above the app's custom grid limit, or
        // -1 if there is none.
        int idx = -1;
        for (int i = 0; i < m_axTabBtns.size(); i++) {
            TabView pTV = GetTabView(i);
            if (pTV != null && pTV.GetCustomIdx() >= PowerGridApp.Get().GetCustomGridLimit()) {
                idx = i;
                break;
            }
        }
        return idx;
    }
    ////////////////////////////////////////////////////////////////////////////////
    // check if selected tab should be limited -> show unlock overlay
    private void CheckTabIsLimited()
    {
        boolean bLimit = false;
        TabView pTV = GetTabView(m_iCurIdx);
        boolean bPurchaseView = false;
        // The second-to-last tab is the purchase tab. Example: with 6 buttons, index 4 shows the
        // purchase overlay and never the lock.
        if(m_iCurIdx == m_axTabBtns.size() - 2)bPurchaseView = true;
        // Other tabs at or above the custom grid limit show the lock overlay. The alert panel is
        // never locked.
        if (pTV != null && m_iCurIdx != -1) {
            bLimit = pTV.GetCustomIdx() >= PowerGridApp.Get().GetCustomGridLimit();
        }

        if(bLimit && !bPurchaseView){
            m_xLockView.setVisibility(View.VISIBLE);
        }
        else {
            m_xLockView.setVisibility(View.GONE);
        }
        if(bPurchaseView){
            m_xPurchaseView.setVisibility(View.VISIBLE);
            m_xLockView.setVisibility(View.GONE);
            btn_Purchase.setVisibility(View.VISIBLE);
        }
        else {
            m_xPurchaseView.setVisibility(View.GONE);
            btn_Purchase.setVisibility(View.GONE);
        }
    }
	////////////////////////////////////////////////////////////////////////////////
	private void Tick()
	{
		// Nothing ticks while the activity is inactive or invalidating, but the loop keeps
		// rescheduling itself.
		if (IsActive())
		{	// update tab button resources if required
			if (m_bTabBtnsInvalid && ResourceMgr.Get().IsActive())
			{
				boolean bStillInvalid = false;
				for(TabBtn xTB : m_axTabBtns)
				{
					// A false result means the resource is not ready yet. The flag stays set, so
					// the next tick retries.
					if (!xTB.UpdateRsc())
						bStillInvalid = true;
				}
				m_bTabBtnsInvalid = bStillInvalid;
			}
			
			// -2 means no tab has been switched in yet.
			if (m_iCurIdx>-2)
			{
				boolean bAlertVis = m_xTabAlert!=null && m_xTabAlert.getVisibility()==View.VISIBLE;
				
				// A visible alert panel takes precedence over the current tab.
				TabView pTV = GetTabView(bAlertVis ? -1 : m_iCurIdx);
				pTV.Tick(SystemClock.elapsedRealtime());
			}
		}	
		
		// Always reposts, so the loop runs until onDestroy removes the callback.
		m_xScrView.postDelayed(m_xTickRunnable, TICK_INTERVAL);
	}
    ////////////////////////////////////////////////////////////////////////////////
	/** set active state */
	private void SetActive(boolean p_bActive)
	{
		m_bActive = p_bActive;
	}
    ////////////////////////////////////////////////////////////////////////////////
	/** set invalidating state (when activity is invalidating all resources) */
	public void SetInvalidating(boolean p_bInvalidating)
	{
		m_bInvalidating = p_bInvalidating;
	}
    ////////////////////////////////////////////////////////////////////////////////
	/** returns true if activity is currently invalidating resources  */
	public boolean IsInvalidating()
	{
		return m_bInvalidating;
	}
    ////////////////////////////////////////////////////////////////////////////////
	/** returns true if activity is actively updating */
	private boolean IsActive()
	{
		// Ticking requires both started state and no invalidation in progress.
		return m_bActive && !m_bInvalidating;
	}
    ////////////////////////////////////////////////////////////////////////////////
    public boolean post(Runnable p_xR)
	{
		// Runs the runnable on the UI thread through the pane's message queue.
		return m_xScrView.post(p_xR);
	}
    ////////////////////////////////////////////////////////////////////////////////
    public boolean postDelayed(Runnable p_xR, long p_iDelayMillis)
	{
		return m_xScrView.postDelayed(p_xR, p_iDelayMillis);
	}

    ////////////////////////////////////////////////////////////////////////////////
    public static void setPurchasedSomething(boolean input){
        purchasedSomething = input;
    }
    ////////////////////////////////////////////////////////////////////////////////
    public boolean getPurchasedSomething(){
        return purchasedSomething;
    }

	/** activity state */
	private boolean m_bActive = false;
	/** set while the activity is invalidating resources */
	private boolean m_bInvalidating = false;
	/** previously opened tab index or -2 if no tab is open */
	private int m_iCurIdx = -2;
	/** next tab to display */
	private int m_iWantIdx = -2;
	/** invalid tab button views -> check for resources update required */
	private boolean m_bTabBtnsInvalid = false;
	
	/** maps tab number to tab button */
	private Vector<TabBtn> m_axTabBtns = new Vector<TabBtn>();
	/** maps tab number to tab view */
	private Vector<TabView> m_axTabViews = new Vector<TabView>();
	/** tab alert panel */
	private TabView m_xTabAlert;
	
	/** horizontal scroll view on top (tab dock) */
	private HorizontalScrollView m_xScrTabs;
	/** vertical scroll view below (tab view pane) */
	private FrameLayout m_xScrView;
    /** vertical scroll view below (alert blinder) */
	private FrameLayout m_xAlertView;
    /** unlock overlay */
    private RelativeLayout m_xLockView;
    /** purchase overlay */
    private RelativeLayout m_xPurchaseView;
	
	/** active tab switcher */
	private final Runnable m_xSwitchTabRunnable = new Runnable()
	{
		public void run()
		{
			// Posted by ActivateTab; it reads m_iWantIdx when it runs, not when it was posted.
			SwitchTab();
		}
	};
	/** main loop */
	private final Runnable m_xTickRunnable = new Runnable()
	{
		public void run()
		{
			// Posted once in onCreate; Tick reposts it itself.
			Tick();
		}
	};
}
