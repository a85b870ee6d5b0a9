/*
 * A scrolling pane for one tab's controls, which are laid out on a block grid inside a fixed-size
 * inner container. InitCtrls applies a JSON update. Keys under "s" that begin with "function " are
 * compiled as script functions. Every numeric key creates or updates the CtrlView with that ID,
 * and controls absent from the update are removed. The content height is then recomputed, and the
 * inner container's onMeasure reports that height. Tick refreshes the background image while the
 * resource manager is active and forwards the tick to each control.
 */
package org.dalvevio.powergrid;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Iterator;
import java.util.Vector;

import org.dalvevio.javascript.JContext;
import org.dalvevio.json.JSONException;
import org.dalvevio.json.JSONObject;

/**
 * GUI tab view
 */
public class TabView extends ScrollView
{
	/** tag for logcat output */
	private static final String TAG = "TabView";
	
	////////////////////////////////////////////////////////////////////////////////
	public TabView(Context context)
	{
		super(context);
		construct(context, null);
	}
	////////////////////////////////////////////////////////////////////////////////
	public TabView(Context context, JSONObject xJson)
	{
		super(context);
		construct(context, xJson);
	}
	////////////////////////////////////////////////////////////////////////////////
	public void construct(Context context, JSONObject p_xJson)
	{
		// The height leaves one block row free for the tab dock above the pane.
		setLayoutParams(new LinearLayout.LayoutParams(
			PowerGridApp.m_iScreenW, PowerGridApp.m_iScreenH-PowerGridApp.m_iBlockSize));
			
		m_xCont = new ScrollViewCont(context);
		addView(m_xCont);

        // Without JSON, as for the alert panel, the name stays null and the custom index stays -1.
        if (p_xJson!=null)
        {
            // "gbg" is the background resource ID, and it falls back to 0 when absent.
            m_xImgGbg.setId(  p_xJson.optLong("gbg", 0) );
            m_sFullName = p_xJson.optString("n", "");
            m_iCustomIdx = p_xJson.optInt("ci", -1);
        }
	}
	////////////////////////////////////////////////////////////////////////////////
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The inner container measures itself at m_iContentH. When that fits the visible height,
		// interception is refused, so every touch goes to the controls and the pane never scrolls.
		int iSH = m_xCont.getMeasuredHeight();
		int iCH = getHeight();
		return iSH<=iCH?false:super.onInterceptTouchEvent(ev);
	}
	////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onDetachedFromWindow()
	{
		// Only the background image is freed here; passing false leaves the controls' bitmaps
		// alone.
		InvalidateBitmaps(false);
		super.onDetachedFromWindow();
	}
	////////////////////////////////////////////////////////////////////////////////
	public void InitCtrls(JSONObject p_xData)
	{
		// Each call gets a new stamp. Controls carrying the current stamp after the loop are
		// exactly those named in this update.
		m_iUpdCount ++;
		if (p_xData!=null)
		{
            // Script data
            JSONObject xData = p_xData.optJSONObject("s");
            if (xData!=null)
            {
                Iterator<String> itFuncs = xData.keys();
                while (itFuncs.hasNext())
                {
                    String sFunc = itFuncs.next();
                    if (sFunc.startsWith("function "))
                    {
                        try
                        {
                            // For a key "function foo", the name is "foo", because substring(9)
                            // drops the prefix. The full key and the body are both passed to the
                            // compiler.
                            String sName = sFunc.substring(9);
                            String sBody = xData.getString(sFunc);
                            JContext.Get().compileFunction(sName, sFunc, sBody);
                        }
                        catch(JSONException e)
                        {
                            Log.e(TAG, "InitCtrls: JSONException", e);
                        }
                    }
                }
            }

            // Control data
			Iterator<String> itKeys = p_xData.keys();
			while(itKeys.hasNext())
			{
				String sKey = itKeys.next();
				xData = p_xData.optJSONObject(sKey);
				// The "s" entry holds scripts, not a control, so it is skipped here.
				if (!sKey.equals("s"))
				{
					try
					{
						// A non-numeric key throws, and it is logged and ignored below.
						int iID = Integer.parseInt(sKey);
						
						// Find CV by ID
						CtrlView pxCV = null;
						// Linear search by control ID; the first match wins.
						for(int i=0; i<m_axCtrls.size(); i++)
						{
							if (m_axCtrls.get(i).m_iID == iID)
							{
								pxCV = m_axCtrls.get(i);
								break;
							}
						}
						
						// Create or update
						if (pxCV==null)
						{
							// The new control goes into both the list and the container, so the
							// pruning loop below can remove it from both.
							pxCV = new CtrlView(getContext());
							m_axCtrls.add(pxCV);
							m_xCont.addView(pxCV);
							pxCV.Init(iID, xData, this);
						}
						else
						{
							pxCV.Update(xData, this);
						}
						
						// mark visited
						pxCV.m_iUpdCount = m_iUpdCount;
					}
					catch(NumberFormatException e)
					{
						Log.e(TAG, "InitCtrls: Failed to parse key ID: '"+sKey+"'", e);
					}
				}
			}
			
			// compute content height and drop controls not visited in this update
			m_iContentH = PowerGridApp.m_iScreenH-PowerGridApp.m_iBlockSize;
			for(int i=0; i<m_axCtrls.size(); i++)
			{
				CtrlView pxCV = m_axCtrls.get(i);
				int iMaxY = (pxCV.m_iY+pxCV.m_iH)*PowerGridApp.m_iBlockSize;
				if (iMaxY>m_iContentH && pxCV.m_iUpdCount == m_iUpdCount)
				{
					m_iContentH = iMaxY;
				}
				// Stale controls are removed from the view and the list. The i-- keeps the index
				// on the element that shifted into slot i.
				if (pxCV.m_iUpdCount != m_iUpdCount)
				{
					m_xCont.removeView(pxCV);
					m_axCtrls.remove(i);
					i --;
					continue;
				}
			}
		}
	}
	////////////////////////////////////////////////////////////////////////////////
	public void InvalidateBitmaps(boolean p_bPropagate)
	{
		m_xImgGbg.free();
		// With propagation, each control also frees its own bitmaps.
		if (p_bPropagate)
		{
            for(CtrlView view : m_axCtrls)
            {
                view.InvalidateBitmaps(true);
            }
		}
	}
	////////////////////////////////////////////////////////////////////////////////
	public void Tick(long p_iCurrentTimeMillis)
	{
		// Resources are refreshed only while the manager is active, and the same flag is forwarded
		// to each control.
		boolean bUpdateResource = ResourceMgr.Get().IsActive();
		
		if (bUpdateResource && m_xImgGbg.isOutdated())
		{
			m_xImgGbg.trySetBitmapOnViewBackground(m_xCont);
		}
		
		for(int i=0; i<m_axCtrls.size(); i++)
		{
			CtrlView pxCV = m_axCtrls.get(i);
			pxCV.Tick(p_iCurrentTimeMillis, bUpdateResource);
		}
	}
	////////////////////////////////////////////////////////////////////////////////
	public boolean HasVisibleCtrl()
	{
		for(int i=0; i<m_axCtrls.size(); i++)
		{
			CtrlView pxCV = m_axCtrls.get(i);
			if (pxCV.m_bVisible) return true;
		}
		return false;
	}
	////////////////////////////////////////////////////////////////////////////////
	public String GetFullName()
	{
		return m_sFullName;
	}
	////////////////////////////////////////////////////////////////////////////////
	public int GetCustomIdx()
	{
		return m_iCustomIdx;
	}

	/** list of controls */
	private Vector<CtrlView> m_axCtrls = new Vector<CtrlView>();
	/** the wrapper layout */
	private ViewGroup m_xCont;
	/** calculated content height */
	private int m_iContentH = 1;
	/** view update counter */
	private int m_iUpdCount = 0;
	/** resource reference: background */
	private ImgRef m_xImgGbg = new ImgRef();
    /** name of tab view */
    private String m_sFullName;
    /** index within custom grid, or -1 if none */
    private int m_iCustomIdx = -1;
	
	
	/**
	 * Inner container with a fixed measured size. Its onLayout is empty, so it positions no
	 * children itself.
	 */
	private class ScrollViewCont extends ViewGroup
	{
		public ScrollViewCont(Context context)
		{
			super(context);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Width is four blocks: for example, a block of 100 gives 400. Tablets add
			// TABLET_BLOCKS_MARGIN extra blocks.
			int iW = PowerGridApp.m_iBlockSize*4;
			if (PowerGridApp.isTablet)
			{
				iW = PowerGridApp.m_iBlockSize*(4+PowerGridApp.TABLET_BLOCKS_MARGIN);
			}
			int iH = m_iContentH;
			
			setMeasuredDimension(iW, iH);
		}
	}
}
