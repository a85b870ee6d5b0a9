/*
 * Represents one element of a server-described interface as an Android view group. Init and Update
 * merge a JSON description into the stored data and turn it into a scaled layout, flags, text and
 * image ids; the position, rectangles, flags, opacity and image ids are read from the merged data.
 * Images are attached later by UpdateRsc, and UpdateMask with UpdateClipping then place them and
 * apply a pie clip path or an offscreen mask bitmap. Touches are hit-tested, sent through
 * PowerGridApp with the element id as short messages, and drive a pressed state that swaps the
 * normal and pressed images down through child elements. Edits in an input field are reported back
 * through SendST. m_bRscInvalid is set by Update when any image id changed or a freshly built
 * reference reports itself outdated; UpdateRsc resets it, and it stays true if any load fails.
 */
package org.dalvevio.powergrid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.dalvevio.json.JSONArray;
import org.dalvevio.json.JSONObject;

/**
 * Acts as its own touch listener, registered only while the mouse flag is set, and as the text
 * watcher of its input field.
 */
public class LElement extends ViewGroup implements View.OnTouchListener, TextWatcher {

	private static final String TAG = "LElement";
	/**
	 * Milliseconds between two successive touch-ups, measured with SystemClock.elapsedRealtime,
	 * for the second to be sent as a double tap.
	 */
	private static final int DOUBLE_TAP_INTERVAL = 400;
	
	/**
	 * While a touch is held, the first "tr" repeat message comes 750 ms after the down and then
	 * one every 50 ms.
	 */
	private static final int REPEAT_DELAY = 750;
	private static final int REPEAT_INTERVAL = 50;

	/**
	 * Shared by all elements and created lazily by the first Init; with DST_IN, drawing the mask
	 * keeps the image only where the mask has alpha.
	 */
	private static Paint m_xMaskPaint = null;
	public int m_iID;
	public int m_iPID;
	private boolean m_bCachable = false;
	private boolean m_bMouseEnable = false;
	private boolean m_bVis = false;
	private double m_fOpa = 1;
	private float m_fRot = 0;
	private float m_fRotOrig = 0;
	public int m_iX;
	public int m_iY;
	/**
	 * Source and destination rectangles in unscaled element units, built from the "rS" and "rD"
	 * arrays given as x, y, width and height.
	 */
	private Rect m_rctSrc = new Rect();
	private Rect m_rctDst = new Rect();
	private JSONObject m_xData = null;
	/**
	 * Image references for the normal ("cI"), pressed ("cP"), mask ("cM") and click hit-test
	 * ("cC") bitmaps.
	 */
	private ImgRef m_xImgRefN = new ImgRef();
	private ImgRef m_xImgRefP = new ImgRef();
	private ImgRef m_xImgRefM = new ImgRef();
	private ImgRef m_xImgRefC = new ImgRef();
	private int m_iPW;
	private int m_iPH;
	/**
	 * Pie clip start angle and sweep in degrees from "pM"; -10000 marks that no pie clip is in
	 * use.
	 */
	private int m_iPieS;
	private int m_iPieL;
	private int m_iCurTextCol = 0;
	private ImageView m_pxImgN;
	private ImageView m_pxImgP;
	private Path m_xCurClipPath = null; //uses only screen scale

	public boolean m_bRscInvalid = false;
	
	private TextView m_pxLblText;
	private SubScrollView m_xScrollView;
	private boolean m_bPressedSrv;
	private boolean m_bPressedOvl;
	/**
	 * A sound id of 0 means no sound is played on touch down.
	 */
	private long m_iPlaySoundOnDown = 0;
	private Runnable m_xJFunctionOnDown;
	private boolean m_bWantsMove;
	
	public String m_sName;
	public int m_iUpdCount;
	
	/**
	 * Used as the layer paint for stroked text; DST_OUT makes the layer erase what lies beneath it
	 * where it has alpha.
	 */
	private static final Paint BORDER_PAINT = new Paint();
	
	static {
		BORDER_PAINT.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}
	
	public LElement(Context context) {
		super(context);
		setClipToPadding(true);
		// Sentinel that keeps UpdateMask from building a pie path until a "pM" array arrives.
		m_iPieS = -10000;
	}

	@Override
	public void onDetachedFromWindow() {
		// Bitmaps are freed on detach and resources are marked invalid so they load again. A pending
		// touch repeat is dropped.
		InvalidateBitmaps();
		removeCallbacks(m_xTouchRepeatRunnable);
		super.onDetachedFromWindow();
	}
	
	private boolean onTouchDown(View p_xView, MotionEvent p_xEvt) {
		SendMouseMsg("dn", p_xEvt);
		
		// A copy: the framework recycles the event once it is dispatched.
		m_xLastTouchEvt = MotionEvent.obtain(p_xEvt);

		if (m_bToggle) {
			// A toggle element flips its state on every down; any other element stays pressed
			// until the up or cancel.
			SetPressed(!m_bMousePressed);
		} else {
			SetPressed(true);
		}
		
		postDelayed(m_xTouchRepeatRunnable, REPEAT_DELAY);
		
		// Sound plays only when an id was registered and the "playSound" setting is on.
		if ((m_iPlaySoundOnDown != 0) && PowerGridApp.GetSettings().GetB("playSound")) ResourceMgr.Get().PlaySound(m_iPlaySoundOnDown);
		if (m_xJFunctionOnDown != null) m_xJFunctionOnDown.run();
		// onTouch already called onTouchMoveBegin before this; the repeated call asks the parent
		// for the same thing again.
		onTouchMoveBegin(p_xView, p_xEvt);
		return true;
		
	}

	private boolean onTouchUp(View p_xView, MotionEvent p_xEvt) {
		m_xLastTouchEvt = null;
		removeCallbacks(m_xTouchRepeatRunnable);

		if (!m_bToggle) {
			SetPressed(false);
		}

		long iNow = SystemClock.elapsedRealtime();
		// An up within 400 ms of the last single "up" sends "up2" and resets the time to 0, so a
		// third quick tap counts as a single again. Example: ups at 1000 and 1300 ms send "up"
		// then "up2"; an up at 1500 ms sends "up".
		if ((iNow - m_iLastTouch) < DOUBLE_TAP_INTERVAL) {
			SendMouseMsg("up2", p_xEvt);
			m_iLastTouch = 0;
		} else {
			SendMouseMsg("up", p_xEvt);
			m_iLastTouch = iNow;
		}

		onTouchMoveEnd(p_xView, p_xEvt);
		return true;
	}
	
	private boolean onTouchCancel(View p_xView, MotionEvent p_xEvt) {
		m_xLastTouchEvt = null;
		removeCallbacks(m_xTouchRepeatRunnable);
		
		//toggle buttons revert the toggle done on touch down
		if (!m_bToggle) {
			SetPressed(false);
		} else {
			SetPressed(!m_bMousePressed);
		}
		
		SendMouseMsg("ca", p_xEvt);
		// Clearing the time keeps the next up after a cancel from counting as a double tap.
		m_iLastTouch = 0;

		onTouchMoveEnd(p_xView, p_xEvt);
		return true;
	}
	
	private boolean onTouchMove(View p_xView, MotionEvent p_xEvt) {
		// Without move tracking, a finger leaving the view's bounds (raw screen pixels) is
		// rewritten as a cancel and dispatched again, ending the press through the cancel branch
		// of onTouch.
		if (m_bWantsMove) {
			SendMouseMsg("mv", p_xEvt);
		} else {
			final int iX = (int) p_xEvt.getX();
			final int iY = (int) p_xEvt.getY();
			
			if ((iX < 0) || (iX >= getWidth()) || (iY < 0) || (iY >= getHeight())) {
				p_xEvt.setAction(MotionEvent.ACTION_CANCEL);
				dispatchTouchEvent(p_xEvt);
			}
		}
		
		return true;
	}
	
	private void onTouchMoveBegin(View p_xView, MotionEvent p_xEvt) {
		// Keeps the parent, such as a scroll view, from intercepting the gesture while moves are
		// being sent.
		if (m_bWantsMove) (p_xView.getParent()).requestDisallowInterceptTouchEvent(true);
	}
	
	private void onTouchMoveEnd(View p_xView, MotionEvent p_xEvt) {
		if (m_bWantsMove) (p_xView.getParent()).requestDisallowInterceptTouchEvent(false);
	}
	
	/**
	 * Returns false when the mouse flag is off, so this element consumes no events.
	 */
	@Override
	public boolean onTouch(View p_xView, MotionEvent p_xEvt) {
		boolean result = false;
		
		if (m_bMouseEnable) {
			final int iAction = p_xEvt.getAction();

			int iX = 0;
			int iY = 0;

			// Converts screen pixels into element units for the click mask; with a scale of 0 or
			// below the coordinates stay 0. Example: scale 2 and a touch at 100,60 gives 50,30.
			if (PowerGridApp.m_fViewScale >= 1)
			{
				iX = (int) (p_xEvt.getX() / PowerGridApp.m_fViewScale);
				iY = (int) (p_xEvt.getY() / PowerGridApp.m_fViewScale);
			}
			else if (PowerGridApp.m_fViewScale < 1 && PowerGridApp.m_fViewScale > 0)
			{
				iX = (int) (p_xEvt.getX() / PowerGridApp.m_fViewScale);
				iY = (int) (p_xEvt.getY() / PowerGridApp.m_fViewScale);
			}

	
			switch (iAction) {
	
				case MotionEvent.ACTION_DOWN:
					//hit test against the alpha of the click mask
					if (m_xImgRefC.isBitmap()) {
						// A down outside the click mask bitmap is not consumed.
						if ((iX < 0) || (iX >= m_xImgRefC.getWidth()) || (iY < 0) || (iY >= m_xImgRefC.getHeight())) return false;
						int iA = m_xImgRefC.getPixel(iX, iY);
						// The shift is arithmetic, so any alpha of 128 or more turns negative and
						// counts as a hit. Example: 0xC0FF0000 gives -64 (hit); 0x40FF0000 gives
						// 64 (miss).
						iA >>= 24;
						if (iA >= 0) return false;
					}
					
					onTouchMoveBegin(p_xView, p_xEvt);
					result = onTouchDown(p_xView, p_xEvt);
					break;
					
				case MotionEvent.ACTION_UP:
					// An up inside the view is a normal release; one outside has no break and
					// falls through to the cancel branch.
					if ((p_xEvt.getX() >= 0) && (p_xEvt.getX() < getWidth()) && (p_xEvt.getY() >= 0) && (p_xEvt.getY() < getHeight())) {
						result = onTouchUp(p_xView, p_xEvt);
						break;
					}
				case MotionEvent.ACTION_CANCEL:
					result = onTouchCancel(p_xView, p_xEvt);
					break;
					
				case MotionEvent.ACTION_MOVE:
					result = onTouchMove(p_xView, p_xEvt);
					break;
			}
		}
		return result;
	}

	public void SendMouseMsg(String p_sName, MotionEvent p_xEvt) {
		// Coordinates are relative to this view and divided by the view scale into element units
		// before sending.
		int iX = (int) (p_xEvt.getX() / PowerGridApp.m_fViewScale);
		int iY = (int) (p_xEvt.getY() / PowerGridApp.m_fViewScale);
		
		PowerGridApp.Get().SendMM(this.m_iID, p_sName, iX, iY);
	}

	private boolean m_bMousePressed;
	
	/**
	 * With the overlay flag off the normal image is hidden while pressed; otherwise the pressed
	 * image draws over it. Images switch only if a pressed image view exists, and the call always
	 * reaches every child element, even when this element's state is unchanged.
	 */
	public void SetPressed(boolean p_bVal) {
		if (m_bMousePressed != p_bVal) {
			m_bMousePressed = p_bVal;
			
			if (m_pxImgP != null) {
				if (!m_bPressedOvl && (m_pxImgN != null)) m_pxImgN.setVisibility(!m_bMousePressed ? View.VISIBLE : View.INVISIBLE);
				m_pxImgP.setVisibility(!m_bMousePressed ? View.INVISIBLE : View.VISIBLE);
			}
		}
		
		int iC = getChildCount();
		for (int iChild = 0; iChild < iC; ++iChild) {
			View v = getChildAt(iChild);
			if (v instanceof LElement) ((LElement) v).SetPressed(p_bVal);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the scroll view is placed here, filling the element; the other children are placed
		// directly by Update and UpdateClipping.
		if (m_xScrollView != null) m_xScrollView.layout(0, 0, r - l, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // Ignores the measure specs and reports the scaled size stored by the last Update.
	    setMeasuredDimension(m_iPW, m_iPH);
	}

	/**
	 * The id must be set before Update because Update may register the touch listener and build
	 * the text field.
	 */
	public void Init(int p_iID, JSONObject p_xData) {
		m_iID = p_iID;
		Update(p_xData);
		
		if (m_xMaskPaint == null) {
			m_xMaskPaint = new Paint();
			m_xMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		}
	}

	/**
	 * The runnable is run on touch down, after the optional sound.
	 */
	public void RegisterJFunctionOnClick(Runnable p_xJFunctionOnClick) {
		m_xJFunctionOnDown = p_xJFunctionOnClick;
	}
	
	private boolean m_bScrollable;
	private int m_iScrollTo;
	
	private boolean m_bToggle;
	
	public void RegisterPlaySoundOnClick(long p_iPlaySoundOnClick) {
		m_iPlaySoundOnDown = p_iPlaySoundOnClick;
	}
	
	/**
	 * The first call keeps the given object as the stored data; later calls merge the delta into
	 * it. "pM", "tf" and "tx" are read from the delta only, so they act only in the update that
	 * carries them.
	 */
	public void Update(JSONObject p_xData) {
		if (m_xData == null) {
			m_xData = p_xData;
		} else {
			m_xData.Merge(p_xData);
		}
		
		m_iPID = m_xData.optInt("pid", -1);
		
		m_iX = m_xData.optInt("x");
		m_iY = m_xData.optInt("y");
		m_fOpa = m_xData.optDouble("o", 1);
		float fRot = m_xData.optFloat("r", 0);
		// The rotation arrives in radians and is applied only when it differs from the last value
		// received.
		if (fRot != m_fRotOrig) { m_fRotOrig = fRot; SetRotation(m_fRotOrig); }

		boolean bRectChanged = false;
		JSONArray arS = m_xData.optJSONArray("rS");
		JSONArray arD = m_xData.optJSONArray("rD");
		
		int iSX = 0, iSY = 0, iSW = 0, iSH = 0, iDX = 0, iDY = 0, iDW = 0, iDH = 0;
		if (arS != null) { iSX = arS.optInt(0, 0); iSY = arS.optInt(1, 0); iSW = arS.optInt(2, 0); iSH = arS.optInt(3, 0); }
		if (arD != null) { iDX = arD.optInt(0, 0); iDY = arD.optInt(1, 0); iDW = arD.optInt(2, 0); iDH = arD.optInt(3, 0); }
		
		// Any changed edge of either rectangle marks the geometry changed, which makes the end of
		// Update rebuild the mask.
		if (!( (m_rctSrc.left == iSX) && (m_rctSrc.top == iSY) && (m_rctSrc.right == iSX + iSW) && (m_rctSrc.bottom == iSY + iSH) 
        		&& (m_rctDst.left == iDX) && (m_rctDst.top == iDY) && (m_rctDst.right == iDX + iDW) && (m_rctDst.bottom == iDY + iDH) )) bRectChanged = true;
		       
		
		
		m_rctSrc.left = iSX; m_rctSrc.top = iSY; m_rctSrc.right = iSX + iSW; m_rctSrc.bottom = iSY + iSH;
		m_rctDst.left = iDX; m_rctDst.top = iDY; m_rctDst.right = iDX + iDW; m_rctDst.bottom = iDY + iDH;
		
        // View bounds in screen pixels. Example: m_iX 10, rD [5,0,100,40] and scale 1.5 give iX
        // (10+5)*1.5 = 22 and iW (100-5)*1.5 = 142.
        int iX = m_iX + m_rctDst.left;  
		int iY = m_iY + m_rctDst.top;
        int iW = m_rctDst.width() - m_rctDst.left;
        int iH = m_rctDst.height() - m_rctDst.top;
        
        iX = (int) (iX * PowerGridApp.m_fViewScale);
		iY = (int) (iY * PowerGridApp.m_fViewScale);
        iW = (int) (iW * PowerGridApp.m_fViewScale);
        iH = (int) (iH * PowerGridApp.m_fViewScale);
		
        m_xImgRefN.setId(m_xData.optLong("cI", 0));
        m_xImgRefP.setId(m_xData.optLong("cP", 0));
        m_xImgRefM.setId(m_xData.optLong("cM", 0));
        m_xImgRefC.setId(m_xData.optLong("cC", 0));
        
        m_bRscInvalid = m_xImgRefN.isOutdated() || m_xImgRefP.isOutdated() || m_xImgRefM.isOutdated() || m_xImgRefC.isOutdated();
        
		boolean bIsInput = false;
		
		// Flag bits: 0x1 mouse, 0x2 pressed by server, 0x4 toggle, 0x8 scrollable, 0x10 wants
		// moves; 0x20, 0x40 and 0x80 are inverted and mean hidden, not cachable and no overlay.
		// Example: f = 0x21 gives a mouse-enabled element that is hidden.
		int dwFlags = m_xData.optInt("f", 0);
		boolean bWasVis = m_bVis;
		boolean bWasMouseEnable = m_bMouseEnable;
		m_bMouseEnable = (dwFlags & 0x1) != 0;
		m_bPressedSrv = (dwFlags & 0x2) != 0;
		m_bToggle = (dwFlags & 0x4) != 0;
		m_bScrollable = (dwFlags & 0x8) != 0;
		m_bWantsMove = (dwFlags & 0x10) != 0;
		m_bVis = (dwFlags & 0x20) == 0;
		m_bCachable = (dwFlags & 0x40) == 0;
		m_bPressedOvl = (dwFlags & 0x80) == 0;
		
		JSONArray apM = p_xData.optJSONArray("pM");
		if (apM != null) {
			m_iPieS = apM.optInt(0);
			m_iPieL = apM.optInt(1);
			// A new pie angle always forces a mask rebuild, even with unchanged rectangles.
			bRectChanged = true;
		}
		
		// The listener is set or removed only when the mouse flag actually changes.
		if (bWasMouseEnable != m_bMouseEnable) setOnTouchListener(m_bMouseEnable ? LElement.this : null);

		if (m_xData.optInt("inp", 0) != 0) bIsInput = true;
        
        String sTextFmt = p_xData.optString("tf", null);
        if (sTextFmt != null) {
        	String sText = p_xData.optString("tx", null);
        	if (sText != null) {
        		if (m_pxLblText == null) {
        			if (bIsInput) {
        				m_pxLblText = new EditTextEx(getContext());
        				// A new input field counts as just shown, so the first text from the data
        				// is written into it.
        				bWasVis = false;
        			} else {
	        			m_pxLblText = new TextViewEx(getContext());
	        			m_pxLblText.setTypeface(PowerGridApp.Get().GetFontDefault());
	        			m_pxLblText.setPadding(0, 0, 0, 0);
        			}
        			m_pxLblText.setSingleLine(true);
        			// setSingleLine sets the empty text again, so the watcher comes after it.
        			if (bIsInput) ((EditText) m_pxLblText).addTextChangedListener(this);
                    m_pxLblText.setGravity(Gravity.TOP | Gravity.LEFT);
					
                    addView(m_pxLblText);
                    // The label starts filling the whole element; an alignment in the format lays
                    // it out again below.
                    m_pxLblText.layout(0, 0, iW, iH);
        		}
        		
        		if (!sText.equals(m_sText) || !sTextFmt.equals(m_sTextFmt)) {
        			// An input field takes text from the data only when it turns from hidden to
        			// visible, so text the user is typing is not overwritten.
        			if (!bIsInput || (!bWasVis && (bWasVis != m_bVis))) {
        				m_sText = sText;
                		m_pxLblText.setText(m_sText);
        			}
                	m_sTextFmt = sTextFmt;

                	// The format is "size,colour in hex,text flags,alignment". Example:
                	// "20,FF0000,1,18" at scale 1.5 gives 30 px red multi-line text, centred both
                	// ways (18 is 0x12).
                	String[] asTF = m_sTextFmt.split(",");
                	
                	if (asTF.length > 0) {
                    	int iSz = Integer.parseInt(asTF[0]);
                    	
                    	iSz = (int) (iSz * PowerGridApp.m_fViewScale);
                    	
                        m_pxLblText.setTextSize(TypedValue.COMPLEX_UNIT_PX, iSz);
                	}

                	if (asTF.length > 1) { 
                		int iCol = Integer.parseInt(asTF[1], 16);
                		// The colour is made opaque here; the opacity alpha is applied to it near
                		// the end of Update.
                		if (!bIsInput) m_pxLblText.setTextColor(0xFF000000 | iCol);
                		m_iCurTextCol = iCol;
               		}

                	if (asTF.length > 2) {
                		int iTxtFlags = Integer.parseInt(asTF[2]);
                		boolean bMultiLine = (iTxtFlags & 0x1) != 0;
                		boolean bStroke = (iTxtFlags & 0x2) != 0;
                		m_pxLblText.setSingleLine(!bMultiLine);
                		if (m_pxLblText instanceof TextViewEx) ((TextViewEx) m_pxLblText).m_bStroke = bStroke;
                		
                	}
                	if ((asTF.length > 3) && !bIsInput) {
	                	m_pxLblText.setMaxWidth(iW);
	                	m_pxLblText.setMaxHeight(iH);
	                	m_pxLblText.setGravity(Gravity.TOP | Gravity.LEFT);
	                	
	                	if (m_pxLblText instanceof TextViewEx) {
	                		((TextViewEx) m_pxLblText).DoMeasure();
	                	} else {
	                		((EditTextEx) m_pxLblText).DoMeasure();
	                	}
	                	
                		int iTxtAlign = Integer.parseInt(asTF[3]);
                		TextPaint paint = m_pxLblText.getPaint();

                		Rect rctB = new Rect();
                		paint.getTextBounds(m_sText, 0, m_sText.length(), rctB);
                		
                		int iTH = (int) (m_pxLblText.getMeasuredHeight() + 0.5);
                		int iTW = (int) (m_pxLblText.getMeasuredWidth() + 0.5);
                		
                		int iTX = 0;
                		int iTY = 0;

                		boolean bCenter = false;
                		
                		// Alignment bits: 0x2 centre and 0x4 right horizontally, 0x10 middle and
                		// 0x20 bottom vertically; when both horizontal bits are set, right wins
                		// because it is assigned last. Example: width 200 and measured width 80,
                		// centred, give iTX 60.
                		if ((iTxtAlign & 0x2) != 0) { iTX = (iW - iTW) / 2; bCenter = true; }
                		if ((iTxtAlign & 0x4) != 0) iTX = (iW - iTW);
                		if ((iTxtAlign & 0x10) != 0) iTY = (iH - iTH) / 2;
                		if ((iTxtAlign & 0x20) != 0) iTY = (iH - iTH);
                		
                		// Font metrics top is negative, so the label moves up by about an eighth
                		// of it.
                		iTY += (int) (paint.getFontMetrics().top * 0.125 + 0.5);
                		iTH += 160;
                		
                		m_pxLblText.layout(iTX, iTY, iTX + iTW, iTY + iTH);
                		m_pxLblText.setGravity((bCenter ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT));

                	}
        		}
        	}
        }
        
		// Positions this view in its parent; the stored size set next is what onMeasure, the
		// scroll view and its container report.
		layout(iX, iY, iX + iW, iY + iH);
		
		m_iPW = iW;
		m_iPH = iH;
		
		if (m_bScrollable && (m_xScrollView == null)) CreateScrollView();
		
		int iScrollTo = m_xData.optInt("st", -1);
		// "st" is a vertical scroll offset in element units, -1 for none, applied only when it
		// changes and the element is scrollable.
		if ((iScrollTo != -1) && (iScrollTo != m_iScrollTo) && m_bScrollable) m_xScrollView.scrollTo(0, (int) (iScrollTo * PowerGridApp.m_fViewScale));
		m_iScrollTo = iScrollTo;
		
		setVisibility(m_bVis ? View.VISIBLE : View.INVISIBLE);
		
        // Opacity 0 to 1 maps to alpha 0 to 255; 0.5 gives 127, which also replaces the alpha of a
        // non-input label's colour.
        int iAlpha = (int) (m_fOpa * 255);
        if (m_pxImgN != null) m_pxImgN.setAlpha(iAlpha);
        if ((m_pxLblText != null) && !bIsInput) m_pxLblText.setTextColor((m_iCurTextCol & 0xffffff) | (iAlpha << 24));

        // The server flag can only press the element here; releasing comes from touches or a later
        // SetPressed call.
        if (m_bPressedSrv) SetPressed(true);
        
        if (bRectChanged) UpdateMask();
        
        
	}
	
	/**
	 * Needs the label, which exists only after an Update that carried both "tf" and "tx".
	 */
	public void SetText(String p_sText) {
		m_pxLblText.setText(p_sText);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void HONEYCOMB_SetRotation(View p_xView) { p_xView.setRotation(m_fRot); }
	
	private void FROYO_SetRotation(View p_xView) { p_xView.invalidate(); }
	
	private void UpdateRotation(View p_xView) {
		// From Honeycomb on, the view's rotation property is used; older versions only redraw, and
		// ImageViewEx.onDraw rotates the canvas itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			HONEYCOMB_SetRotation(p_xView);
		} else {
			FROYO_SetRotation(p_xView);
		}
	}
	
	public void SetRotation(float p_fRotation) {
		// Example: a rotation of pi/2 radians is stored as 90 degrees.
		m_fRot = (float) Math.toDegrees(p_fRotation);
		if (m_pxImgN != null) UpdateRotation(m_pxImgN);
		if (m_pxImgP != null) UpdateRotation(m_pxImgP);
	}

	/**
	 * The scroll view becomes a direct child through super.addView; the container's measure call
	 * gets its size from the stored element size.
	 */
	public void CreateScrollView() {
		if (m_xScrollView == null) {
			m_xScrollView = new SubScrollView(getContext());
			super.addView(m_xScrollView);
			
			m_xScrollView.layout(0, 0, m_iPW, m_iPH);
			m_xScrollView.m_xCont.measure(0, 0);
		}
	}

	/**
	 * Once a scroll view exists, new children go into its scrolling container; children added
	 * earlier stay direct children.
	 */
	public void AddView(View child) {
		if (m_xScrollView == null) {
			super.addView(child);
		} else {
			m_xScrollView.AddView(child);
		}
	}

	private String m_sText;
	private String m_sTextFmt;

	/**
	 * The references are freed and the offscreen mask canvas dropped, so the next UpdateRsc loads
	 * everything again.
	 */
	public void InvalidateBitmaps() {
		m_xImgRefN.free();
		m_xImgRefP.free();
		m_xImgRefM.free();
		m_xImgRefC.free();
		
		if (m_pxDrawspaceBmp != null) {
			m_pxDrawspaceBmp.recycle();
			m_pxDrawspaceBmp = null;
			m_pxDrawspaceCanvas = null;
		}
		
		m_bRscInvalid = true;
	}
	
	public void UpdateClipping() {
		int iX = 0, iY = 0, iW = 0, iH = 0, iDX = 0, iDY = 0, iDW = 0, iDH = 0, iSX = 0, iSY = 0, iSW = 0, iSH = 0;
		int iBMW, iBMH;

        iX = m_iX + m_rctDst.left;  
		iX = (int) (iX * PowerGridApp.m_fViewScale);
		iY = m_iY + m_rctDst.top;
		iY = (int) (iY * PowerGridApp.m_fViewScale);

        iW = m_rctDst.width() - m_rctDst.left;
        iW = (int) (iW * PowerGridApp.m_fViewScale);
        iH = m_rctDst.height() - m_rctDst.top;
        iH = (int) (iH * PowerGridApp.m_fViewScale);
		
        iDX = m_rctDst.left;   
        iDX = (int) (iDX * PowerGridApp.m_fViewScale);
        iDY = m_rctDst.left;
        iDY = (int) (iDY * PowerGridApp.m_fViewScale);
        iDW = m_rctDst.width();
        iDW = (int) (iDW * PowerGridApp.m_fViewScale);
        iDH = m_rctDst.height();
        iDH = (int) (iDH * PowerGridApp.m_fViewScale);

        iSX = m_rctSrc.left;    
        iSX = (int) (iSX * PowerGridApp.m_fViewScale);
        iSY = m_rctSrc.left;
        iSY = (int) (iSY * PowerGridApp.m_fViewScale);
        iSW = m_rctSrc.width();
        iSW = (int) (iSW * PowerGridApp.m_fViewScale);
        iSH = m_rctSrc.height();
        iSH = (int) (iSH * PowerGridApp.m_fViewScale);
        
		if (m_xImgRefN.isBitmap())
		{
			iBMW = m_xImgRefN.getWidth(); 
			iBMH = m_xImgRefN.getHeight();
		}
		else if (m_xImgRefP.isBitmap())
		{
			iBMW = m_xImgRefP.getWidth();
			iBMH = m_xImgRefP.getHeight();
		}
		else return;

		double fImgScale = PowerGridApp.m_fViewScale;
		// The image scale falls back to 1 when the view scale divided by the resource downscale
		// factor is below 1. Example: scale 0.75 with factor 1 gives 1.
		if ((fImgScale / ResourceMgr.Get().GetDownscaleFactor()) < 1) fImgScale = 1;
		
		int iOX = iW - iDW;
		int iOY = iH - iDH;
		
		// Image size follows the destination-to-source ratio times the bitmap size. Example:
		// destination width 50, source width 25, bitmap width 25, scale 2, factor 1 give
		// (100/50)*25*2 = 100 px.
		int iOW = (int) (((double) iDW / iSW) * iBMW * fImgScale);
		int iOH = (int) (((double) iDH / iSH) * iBMH * fImgScale);
		
		if (m_pxImgN != null) {
			m_pxImgN.layout(iOX, iOY, iOX + iOW, iOY + iOH);
			UpdateRotation(m_pxImgN);
		}
		if (m_pxImgP != null) {
			m_pxImgP.layout(iOX, iOY, iOX + iOW, iOY + iOH);
			UpdateRotation(m_pxImgP);
		}

		// With a mask, the offscreen ARGB_4444 bitmap matches the image views' size and is rebuilt
		// when that size changes; without one it is released.
		if (m_xImgRefM.isBitmap()) {
			if ((m_pxDrawspaceBmp != null) && ((m_pxDrawspaceBmp.getWidth() != iOW) || (m_pxDrawspaceBmp.getHeight() != iOH))) {
				m_pxDrawspaceBmp.recycle();
				m_pxDrawspaceBmp = null;
			}
			if (m_pxDrawspaceBmp == null) {
				m_pxDrawspaceBmp = Bitmap.createBitmap(iOW, iOH, Bitmap.Config.ARGB_4444);
				m_pxDrawspaceCanvas = new Canvas();
				m_pxDrawspaceCanvas.setBitmap(m_pxDrawspaceBmp);
			}
		} else if (m_pxDrawspaceBmp != null) {
			m_pxDrawspaceBmp.recycle();
			m_pxDrawspaceBmp = null;
			m_pxDrawspaceCanvas = null;
		}
	}
	
	/**
	 * Forces software rendering of the image view before the pie clip path is drawn on it; older
	 * versions need no change.
	 */
	private void FixHW(ImageView p_xImgView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			HONEYCOMB_FixHW(p_xImgView);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void HONEYCOMB_FixHW(ImageView p_xImgView) {
		p_xImgView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	private int m_iCurPieS;
	private int m_iCurPieL;
	
	/**
	 * The pie path runs from the centre along an arc on an oval three times the view size, so its
	 * edge lies outside the view. Angles are negated; pM [90,180] starts at 12 o'clock and sweeps
	 * counterclockwise to 6 o'clock, keeping the left half. Sizes come from the layout
	 * UpdateClipping just set.
	 */
	public void UpdateMask() {
		UpdateClipping();

		if (m_iPieS != -10000) {
			int iOW, iOH;
			if (m_pxImgN != null) {
				FixHW(m_pxImgN);
				iOW = m_pxImgN.getWidth();
				iOH = m_pxImgN.getHeight();
			} else if (m_pxImgP != null) {
				FixHW(m_pxImgP);
				iOW = m_pxImgP.getWidth();
				iOH = m_pxImgP.getHeight();
			} else return;
	
			m_iCurPieS = m_iPieS;
			m_iCurPieL = m_iPieL;

			Path xP = new Path();
			xP.moveTo(iOW / 2, iOH / 2);			
			xP.arcTo(new RectF(-iOW, -iOH, iOW * 2, iOH * 2), -m_iCurPieS, -m_iCurPieL);
			xP.lineTo(iOW / 2, iOH / 2);
			m_xCurClipPath = xP;
			
			if (m_pxImgN != null) m_pxImgN.invalidate();
			if (m_pxImgP != null) m_pxImgP.invalidate();
			
		} else if (m_xImgRefM.isBitmap()){
			if (m_pxImgN != null) m_pxImgN.invalidate();
			if (m_pxImgP != null) m_pxImgP.invalidate();
		}
	}
	
	/**
	 * Each outdated reference is loaded; a success schedules a mask rebuild and a failure keeps
	 * the element invalid so a later call retries. The click reference has no view and only caches
	 * its bitmap for hit testing.
	 */
	public void UpdateRsc() {
		boolean bInvalid = false;
		boolean bUpdateMask = false;
		
		if (m_xImgRefN.isOutdated()) {
			if (m_pxImgN == null) {
				m_pxImgN = new ImageViewEx(getContext());
				addView(m_pxImgN);
		        m_pxImgN.setScaleType(ImageView.ScaleType.FIT_XY);
		        // A new normal image starts with the element's current opacity.
		        m_pxImgN.setAlpha((int) (m_fOpa * 255));
			}
			
			if (m_xImgRefN.trySetBitmapOnImageView(m_pxImgN, m_bCachable)) {
				bUpdateMask = true;
			} else {
				bInvalid = true;
			}
		}
		
		if (m_xImgRefP.isOutdated()) {
			if (m_pxImgP == null) {
				m_pxImgP = new ImageViewEx(getContext());
				addView(m_pxImgP);
		        m_pxImgP.setScaleType(ImageView.ScaleType.FIT_XY);
		        // A new pressed view starts matching the current pressed state.
		        m_pxImgP.setVisibility(m_bMousePressed ? View.VISIBLE: View.INVISIBLE);
			}
			
			if (m_xImgRefP.trySetBitmapOnImageView(m_pxImgP, m_bCachable)) {
				bUpdateMask = true;
			} else {
				bInvalid = true;
			}
		}
		
		if (m_xImgRefM.isOutdated()) {
			if (m_xImgRefM.updateCacheImage(m_bCachable)) {
				bUpdateMask = true;
			} else {
				bInvalid = true;
			}
		}
		
		if (m_xImgRefC.isOutdated()) {
			if (!m_xImgRefC.updateCacheImage(m_bCachable)) {
				bInvalid = true;
			}
		}

		// The flag is recomputed on every call, so it is true only if a load failed in this pass.
		m_bRscInvalid = bInvalid;
		
		if (bUpdateMask) UpdateMask();
	}

	
	protected long m_iLastTouch;

	
	protected MotionEvent m_xLastTouchEvt = null;
	/**
	 * Re-posts itself while a touch event is stored; onTouchUp and onTouchCancel clear the event
	 * and remove the callback, ending the repeats.
	 */
	protected final Runnable m_xTouchRepeatRunnable = new Runnable() {
		public void run() {
			if (m_xLastTouchEvt != null) {
				SendMouseMsg("tr", m_xLastTouchEvt);
				postDelayed(this, REPEAT_INTERVAL);
			}
		}
	};

	
	/**
	 * Draws the image through the rotation, pie clip and optional mask of the enclosing element.
	 */
	private class ImageViewEx extends ImageView {
		public ImageViewEx(Context context) {
			super(context);
		}

		public ImageViewEx(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		private Rect m_xRect = new Rect(0, 0, 0, 0);		

		@Override
		protected void onDraw(Canvas p_xC) {
			setDrawingCacheEnabled(true);
			setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
			
			boolean bPreHoneycomb = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
			if (bPreHoneycomb && m_fRot != 0) p_xC.rotate(m_fRot, getWidth() / 2, getHeight() / 2);
			if (m_xCurClipPath != null) p_xC.clipPath(m_xCurClipPath);
			
			// With a mask, the image is drawn on the cleared offscreen canvas, cut by the mask
			// with DST_IN inside the view's rectangle, then copied to the screen; clearing first
			// keeps the last frame from showing through.
			if (m_pxDrawspaceCanvas != null) {
				m_pxDrawspaceCanvas.drawColor(0);
				super.onDraw(m_pxDrawspaceCanvas);
				m_xImgRefM.tryDrawOnCanvas(m_pxDrawspaceCanvas, m_xRect, m_xMaskPaint);
				p_xC.drawBitmap(m_pxDrawspaceBmp, 0, 0, null);
			} else {
				super.onDraw(p_xC);
			}
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			// The view's own size is kept as the mask's draw rectangle on the offscreen canvas.
			if (changed) m_xRect.set(0, 0, r - l, b - t);
		}
	}

	/**
	 * Holds the scrolling children; its size is the bounding box of their right and bottom edges.
	 * Example: children ending at right 300 and bottom 800 give a 300 by 800 container.
	 */
	private class ScrollViewCont extends ViewGroup {
		public ScrollViewCont(Context context) {
			super(context);
		}
		
		/**
		 * Empty, so children keep the positions they were given directly.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {}
		
		public void DoLayout() {
			int iR = 0, iB = 0;
			
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				View child = getChildAt(i);
				int iMaxX = child.getRight();
				int iMaxY = child.getBottom();
				if (iMaxX > iR) iR = iMaxX;
				if (iMaxY > iB) iB = iMaxY;
			}
			
			layout(0, 0, iR, iB);
		}
		
		/**
		 * Reports the outer element's stored size.
		 */
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(m_iPW, m_iPH);
		}
	}

	private class SubScrollView extends ScrollView {
		public SubScrollView(Context context) {
			super(context);
			m_xCont = new ScrollViewCont(context);
			super.addView(m_xCont);
		}
		
		/**
		 * Every added child resizes the container to cover all children.
		 */
		public void AddView(View v) {
			m_xCont.addView(v);
			DoLayout();
		}
		
		public void DoLayout() {
			m_xCont.DoLayout();
		}
		
		/**
		 * Replaces the scroll view's own layout; only the container is resized here.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			DoLayout();
		}
		
		private ScrollViewCont m_xCont;
	}
	
	/**
	 * Adds an optional stroke effect to a plain label.
	 */
	private class TextViewEx extends TextView {
		public boolean m_bStroke = false;
		
		public TextViewEx(Context context) {
			super(context);
		}

		public void DoMeasure() {
			measure(0, 0);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			setDrawingCacheEnabled(true);
			setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
			
			// Draws the text eight times, shifted by 3 px along the axes and 2 px along the
			// diagonals, into a layer composited with DST_OUT, which erases what lies beneath
			// around the glyphs before the text itself is drawn.
			if (m_bStroke) {
				canvas.saveLayer(null, BORDER_PAINT, Canvas.MATRIX_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG);
				drawBackground(canvas, -3, 0);
				drawBackground(canvas, 3, 0);
				drawBackground(canvas, 0, -3);
				drawBackground(canvas, 0, 3);
				drawBackground(canvas, -2, -2);
				drawBackground(canvas, 2, 2);
				drawBackground(canvas, -2, 2);
				drawBackground(canvas, 2, -2);
				canvas.restore();
			}
			
			super.onDraw(canvas);
		}

		/**
		 * Draws the text offset by dx, dy and then moves the canvas back, so the shifts do not add
		 * up.
		 */
		@SuppressLint("WrongCall")
		private void drawBackground(Canvas canvas, int dx, int dy) {
			setDrawingCacheEnabled(true);
			setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
			canvas.translate(dx, dy);
			super.onDraw(canvas);
			canvas.translate(-dx, -dy);
		}
	}
	private class EditTextEx extends EditText {
		public EditTextEx(Context context) {
			super(context);
		}

		public void DoMeasure() {
			measure(0, 0);
		}
	}
	
	protected Bitmap m_pxDrawspaceBmp;

	protected Canvas m_pxDrawspaceCanvas;
	
	/**
	 * Sends the text only when it differs from m_sText; text set from the data updates m_sText
	 * before setText, so it is not sent back.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String sText = m_pxLblText.getText().toString(); 
		if (!sText.equals(m_sText)) {
			m_sText = sText;
			PowerGridApp.Get().SendST(m_iID, m_sText);
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
