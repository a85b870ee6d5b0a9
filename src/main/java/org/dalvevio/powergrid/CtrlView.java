/*
 * Draws one control as a ViewGroup placed on a grid of PowerGridApp.m_iBlockSize pixels and kept
 * in step with JSON data whose "ly" map describes numbered LElement children. Init reads the
 * position and the script hook names, then Update merges the data and creates, updates or removes
 * children. Tick runs the tick hook on a timer and refreshes element resources. The hooks share
 * this view's one- and two-slot argument arrays, and Update's data and a clicked element id reach
 * them through those slots.
 */
package org.dalvevio.powergrid;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.mozilla.javascript.Scriptable;
import org.dalvevio.javascript.JContext;
import org.dalvevio.json.JSONArray;
import org.dalvevio.json.JSONObject;

public class CtrlView extends ViewGroup {
    static private final String TAG = "CtrlView";

    public int m_iID;
    public int m_iX, m_iY;
    public int m_iW, m_iH;
    public JSONObject m_xData;
    public boolean m_bVisible;
    public Map<Integer, LElement> m_axLElems = new TreeMap<Integer, LElement>();
    public int m_iUpdCount;
    public boolean m_bRscInvalid = false;
    public int m_iTickInterval = 1000;
    public Object m_xJData = null;
    /**
     * Slot 0 of both arrays holds the "cd" data; slot 1 of the two-slot array gets the clicked
     * element id just before the mouse-down hook runs.
     */
    private final Object[] m_axJOneParam = new Object[1];
    private final Object[] m_axJTwoParam = new Object[2];

    public Scriptable m_xJThis = null;

    static public CtrlView xCurCtrlView = null;

    protected Runnable m_xJFunctionOnTick = null;
    protected Runnable m_xJFunctionOnMouseDown = null;

    /**
     * Starting at 0 makes the first Tick with a real clock time run the hook at once.
     */
    private long m_iLastTick = 0;

    public CtrlView(Context context) {
	super(context);
    }

    @Override
    public void onDetachedFromWindow() {
	// Only this view is flagged; its elements are not told.
	InvalidateBitmaps(false);
	super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	double fS = PowerGridApp.m_fViewScale;

	for (LElement pxLE : m_axLElems.values()) {
	    // Coordinates are scaled, e.g. 40 at scale 1.5 gives 60, and each element gets a fixed 100
	    // by 100 box.
	    int iX = (int) (pxLE.m_iX * fS);
	    int iY = (int) (pxLE.m_iY * fS);
	    int iW = 100;
	    int iH = 100;
	    pxLE.layout(iX, iY, iX + iW, iY + iH);
	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	final int iBS = PowerGridApp.m_iBlockSize;

	// Size is in blocks, e.g. w 3 with block size 50 measures 150 pixels.
	setMeasuredDimension(m_iW * iBS, m_iH * iBS);
    }

    public void Init(int p_iID, JSONObject p_xData, TabView p_xTabView) {
	m_iID = p_iID;
	m_iUpdCount = 0;

	m_iX = p_xData.optInt("x");
	if (PowerGridApp.isTablet) {
	    m_iX += PowerGridApp.TABLET_BLOCKS_MARGIN;
	}

	m_iY = p_xData.optInt("y");
	m_iW = p_xData.optInt("w");
	m_iH = p_xData.optInt("h");
	DoLayout();

	String sF_I = p_xData.optString("f_i");
	String sF_T = p_xData.optString("f_t");
	String sF_MC = p_xData.optString("f_mc");

	JContext xJ = JContext.Get();

	// A this object is made only when some hook is named; the mouse-down hook is fetched before
	// Update so elements created there get click handlers.
	if (sF_I.length() != 0 || sF_T.length() != 0 || sF_MC.length() != 0) {
	    if (m_xJThis == null) {
		m_xJThis = xJ.createObject();
	    }

	    m_xJFunctionOnMouseDown = xJ.getCallableFunction(this, sF_MC, m_axJTwoParam);
	}

	Update(p_xData, p_xTabView);

	// The init hook runs after Update, so its argument slot already holds the "cd" data.
	Runnable xJInit = xJ.getCallableFunction(CtrlView.this, sF_I, m_axJOneParam);
	if (xJInit != null) {
	    xJInit.run();
	}

	m_xJFunctionOnTick = xJ.getCallableFunction(CtrlView.this, sF_T, m_axJOneParam);
    }

    public void DoLayout() {
	final int iBS = PowerGridApp.m_iBlockSize;

	// Converts grid units to pixels, e.g. x 2, w 3 and block size 50 span 100 to 250.
	layout(m_iX * iBS, m_iY * iBS, (m_iX + m_iW) * iBS, (m_iY + m_iH) * iBS);
    }

    public void Update(JSONObject p_xData, TabView p_xTabView) {
	m_iTickInterval = p_xData.optInt("ct", m_iTickInterval);

	JSONObject pxCD = p_xData.optJSONObject("cd");
	if (pxCD != null) {
	    m_xJData = JContext.Get().convertJSON(pxCD);
	    m_axJOneParam[0] = m_xJData;
	    m_axJTwoParam[0] = m_xJData;
	}

	int iSound = p_xData.optInt("ps", 0);
	if (iSound != 0) {
	    ResourceMgr.Get().PlaySound(iSound);
	}

	if (m_xData == null) {
	    m_xData = p_xData;
	} else {
	    m_xData.Merge(p_xData);
	}

	long iButtonSound = m_xData.optLong("bs", 0);

	m_bVisible = (m_xData.optInt("v", 1) != 0);
	setVisibility(m_bVisible ? VISIBLE : INVISIBLE);

	JSONObject pxLY = m_xData.optJSONObject("ly");

	if (pxLY != null) {
	    JSONArray pxAD = m_xData.optJSONArray("ld");

	    // Keys listed in "ld" are removed from "ly" first, so those elements are not stamped in
	    // the loop and are dropped by the cleanup pass.
	    if (pxAD != null && pxAD.length() > 0 && pxLY != null) {
		for (int i = 0; i < pxAD.length(); ++i) {
		    String sKey = pxAD.optString(i);
		    pxLY.remove(sKey);
		}
	    }

	    String[] asKeys = pxLY.keysArray();

	    // element ids are numeric keys; create them in ascending order
	    Arrays.sort(asKeys, new Comparator<String>() {
		@Override
		public int compare(String p_sLeft, String p_sRight) {
		    int iA = Integer.parseInt(p_sLeft);
		    int iB = Integer.parseInt(p_sRight);
		    return iA - iB;
		}
	    });

	    for (int iK = 0; iK < asKeys.length; ++iK) {
		LElement pxLE;

		String sKey = asKeys[iK];
		int iID = Integer.parseInt(sKey);
		JSONObject xD = pxLY.optJSONObject(sKey);
		pxLE = m_axLElems.get(iID);

		if (pxLE == null) {
		    pxLE = new LElement(getContext());
		    m_axLElems.put(iID, pxLE);
		    pxLE.Init(iID, xD);

		    if (iButtonSound != 0) {
			pxLE.RegisterPlaySoundOnClick(iButtonSound);
		    }

		    if (m_xJFunctionOnMouseDown != null) {
			final Integer iElementId = iID;

			Runnable xJCall = new Runnable() {
			    @Override
			    public void run() {
				m_axJTwoParam[1] = iElementId;
				m_xJFunctionOnMouseDown.run();
			    }
			};

			pxLE.RegisterJFunctionOnClick(xJCall);
		    }

		    // A child is attached to the element named by its m_iPID, or to this view if that id
		    // is not in the map yet; ascending order lets a parent with a lower id exist first.
		    LElement pxLEParent = m_axLElems.get(pxLE.m_iPID);
		    if (pxLEParent == null) {
			addView(pxLE);
		    } else {
			pxLEParent.AddView(pxLE);
		    }
		} else {
		    pxLE.Update(xD);
		}

		pxLE.m_iUpdCount = m_iUpdCount;

		if (pxLE.m_bRscInvalid) {
		    m_bRscInvalid = true;
		}
	    }

	    // Elements whose m_iUpdCount differs from this view's count are detached from their parent
	    // and removed from the map. TabView stamps this view with a new count on each of its passes.
	    Iterator<Integer> pxLEit = m_axLElems.keySet().iterator();
	    while (pxLEit.hasNext()) {
		LElement pxLE;
		pxLE = m_axLElems.get(pxLEit.next());

		if (pxLE.m_iUpdCount != m_iUpdCount) {
		    ((ViewGroup) pxLE.getParent()).removeView(pxLE);
		    pxLEit.remove();
		}
	    }
	} else {
	    Log.e(TAG, "missing ly: " + m_xData);
	}
    }

    public void InvalidateBitmaps(boolean p_bPropagate) {
	m_bRscInvalid = true;

	if (p_bPropagate) {
	    for (LElement pxLE : m_axLElems.values()) {
		pxLE.InvalidateBitmaps();
	    }
	}
    }

    public void Tick(long p_iCurrentTimeMillis, boolean p_bUpdateResource) {
	// Runs only when more than the interval has passed, e.g. interval 1000 and last run at 5000
	// fires at 6001 but not at 6000.
	if (m_xJFunctionOnTick != null && (p_iCurrentTimeMillis - m_iLastTick) > m_iTickInterval) {
	    m_iLastTick = p_iCurrentTimeMillis;
	    m_xJFunctionOnTick.run();
	}

	if (p_bUpdateResource) {
	    UpdateRsc();
	}
    }

    public void UpdateRsc() {
	if (m_bRscInvalid) {
	    boolean bInv = false;
	    for (LElement pxLE : m_axLElems.values()) {
		if (pxLE.m_bRscInvalid) {
		    pxLE.UpdateRsc();
		    bInv = true;
		}
	    }

	    // The flag stays set after a pass that refreshed an element and is cleared by the first
	    // pass that finds none invalid.
	    m_bRscInvalid = bInv;
	}
    }
}
