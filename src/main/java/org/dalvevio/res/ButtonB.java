/*
 * A composite view that draws a centered white text label over a horizontal strip of three
 * background images: left, middle and right. Each constructor calls construct, which takes the
 * label from android:text, builds the image strip in a LinearLayout, adds it first and adds the
 * label on top. After each layout that changes its bounds, onLayout resizes the left and right
 * images to the new height while keeping their aspect ratio, and the middle image stretches over
 * what is left. The setText overloads forward to the inner label.
 */
package org.dalvevio.res;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.dalvevio.powergrid.PowerGridApp;
import org.dalvevio.powergrid.R;

public class 
ButtonB
extends RelativeLayout
{
    /**
     * Holds the three images side by side and fills this view, behind the label.
     */
    private LinearLayout    m_xBgContainer;
    /**
     * The left and right images are the only children resized in onLayout.
     */
    private ImageView       m_xBgImgL;
    private ImageView       m_xBgImgC;
    private ImageView       m_xBgImgR;
    /**
     * Created in construct, so the setText overloads rely on construct having run, which every
     * constructor does.
     */
    private TextView        m_xLbl;
    
    ///////////////////////////////////////////////////////////////////////////
    public ButtonB(Context p_xContext)
    {
        super(p_xContext);
        
        // Without attributes the label keeps its default "TEST".
        construct(p_xContext, null);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public ButtonB(Context p_xContext, AttributeSet p_xAttrs)
    {
        super(p_xContext, p_xAttrs);
        
        construct(p_xContext, p_xAttrs);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public ButtonB(Context p_xContext, AttributeSet p_xAttrs, int p_iDefStyle)
    {
        super(p_xContext, p_xAttrs, p_iDefStyle);
        
        construct(p_xContext, p_xAttrs);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public void
    setText(CharSequence p_sText) 
    {
        // Forwards to the inner label, since this view has no text of its own.
        m_xLbl.setText(p_sText);
    }

    ///////////////////////////////////////////////////////////////////////////
    public void
    setText(int p_iResId) 
    {
        m_xLbl.setText(p_iResId);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    public void
    setText(CharSequence p_sText, TextView.BufferType p_xType) 
    {
        m_xLbl.setText(p_sText, p_xType);
    }

    ///////////////////////////////////////////////////////////////////////////
    public void
    setText(int p_iResId, TextView.BufferType p_xType) 
    {
        m_xLbl.setText(p_iResId, p_xType);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void 
    onLayout(boolean p_bChanged, int p_iLeft, int p_iTop, int p_iRight, int p_iBottom)
    {
        // The parent's layout runs first so the children are placed within the new bounds before
        // the end images are resized.
        super.onLayout(p_bChanged, p_iLeft, p_iTop, p_iRight, p_iBottom);
        
        int iHeight = p_iBottom - p_iTop;
        
        // Scale the border images to the new height
        if(p_bChanged)
        {
            // Runs only when the bounds changed, so layout passes with the same bounds leave the
            // params alone. The middle image is stretched by its weight and needs no resize.
            fixBorderDimensions(m_xBgImgL, iHeight);
            fixBorderDimensions(m_xBgImgR, iHeight);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    private void
    construct(Context p_xContext, AttributeSet p_xAttrs)
    {
        // -----------------------------------------------------------------------------------------------------------------
        String sLabel = "TEST"; 
        
        if(p_xAttrs != null)
        {
            // Reads the attribute from the standard android namespace, matching android:text in
            // layouts.
            String sAttr_text = p_xAttrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            if(sAttr_text != null)
            {
                // A value starting with "@", such as "@string/ok", is a resource reference and is
                // resolved to its string.
                if(sAttr_text.startsWith("@"))
                {
                    // android.R.string.unknownName is the fallback id if the attribute does not
                    // hold a resource reference.
                    int iResId = p_xAttrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", android.R.string.unknownName);
                    sLabel = getResources().getString(iResId);
                }
                else
                {
                    // Literal text from the layout is used unchanged.
                    sLabel = sAttr_text;
                }
            }
        }
        
        // -----------------------------------------------------------------------------------------------------------------
        m_xBgImgL = new ImageView(p_xContext);
        // Weight 0 and wrap content give the drawable's natural size until fixBorderDimensions
        // scales it to the view height.
        m_xBgImgL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        // FIT_XY stretches the drawable to exactly the size the params give.
        m_xBgImgL.setScaleType(ImageView.ScaleType.FIT_XY);
        m_xBgImgL.setImageResource(R.drawable.btn_c_1);

        m_xBgImgC = new ImageView(p_xContext);
        // Weight 1 makes this image take all the width left over by the two end images.
        m_xBgImgC.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1f));
        m_xBgImgC.setScaleType(ImageView.ScaleType.FIT_XY);
        m_xBgImgC.setImageResource(R.drawable.btn_c_2);
        
        m_xBgImgR = new ImageView(p_xContext);
        m_xBgImgR.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f));
        m_xBgImgR.setScaleType(ImageView.ScaleType.FIT_XY);
        m_xBgImgR.setImageResource(R.drawable.btn_c_3);
        
        // -----------------------------------------------------------------------------------------------------------------
        m_xBgContainer = new LinearLayout(p_xContext);
        // Fills this view so the image strip spans the whole area.
        m_xBgContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        m_xBgContainer.addView(m_xBgImgL);
        m_xBgContainer.addView(m_xBgImgC);
        m_xBgContainer.addView(m_xBgImgR);
        
        // -----------------------------------------------------------------------------------------------------------------
        m_xLbl = new TextView(p_xContext);
        m_xLbl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        m_xLbl.setGravity(Gravity.CENTER);
        // The text color is fixed here, so the layout can set only the wording.
        m_xLbl.setTextColor(0xFFFFFFFF); 
        if(!isInEditMode()) // Skipped in the layout editor preview, where assets are not accessible.
            m_xLbl.setTypeface(PowerGridApp.Get().GetFontDefault());
        m_xLbl.setText(sLabel);
        
        // -----------------------------------------------------------------------------------------------------------------
        addView(m_xBgContainer);
        // Added after the background, so the label is drawn over the images.
        addView(m_xLbl);
    }

    ///////////////////////////////////////////////////////////////////////////
    private void
    fixBorderDimensions(ImageView p_xImg, int p_iHeight)
    {
        // The existing LinearLayout params are changed in place, which keeps their weight of 0.
        ViewGroup.LayoutParams lpL = p_xImg.getLayoutParams();
        Drawable d = p_xImg.getDrawable();
        float w = d.getIntrinsicWidth();
        float h = d.getIntrinsicHeight();
        lpL.height = p_iHeight;
        // h is a float, so the ratio keeps its fraction: a 20x60 drawable at height 90 gets width
        // (90/60)*20 = 30, which preserves the aspect ratio.
        lpL.width = (int)((p_iHeight / h) * w);
        p_xImg.setLayoutParams(lpL);
    }
}
