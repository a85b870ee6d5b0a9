/*
 * Builds a button-like view from a row of three images with a centered text label on top of it.
 * Every constructor runs construct, which reads the android:text attribute, then builds the image
 * row and the label and stacks them in this layout. The label is added last so it draws over the
 * images. When the bounds change, onLayout sizes the left and right end images to the new height
 * and keeps each drawable's aspect ratio. The weighted center image fills whatever width is left,
 * and the setText overloads pass straight through to the label.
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

public class ButtonUnlockable extends RelativeLayout {

	
	private LinearLayout	m_xBgContainer;
	private ImageView		m_xBgImgL;
	private ImageView		m_xBgImgC;
	private ImageView		m_xBgImgR;
	private TextView		m_xLbl;


	
	/**
	 * With no attribute set, construct leaves the label at its default text.
	 */
	public ButtonUnlockable(Context p_xContext) {
		super(p_xContext);
		construct(p_xContext, null);
	}

	public ButtonUnlockable(Context	p_xContext, AttributeSet p_xAttrs) {
		super(p_xContext, p_xAttrs);
		construct(p_xContext, p_xAttrs);
	}

	public ButtonUnlockable(Context p_xContext, AttributeSet	p_xAttrs, int p_iDefStyle) {
		super(p_xContext, p_xAttrs, p_iDefStyle);
		construct(p_xContext, p_xAttrs);
	}
	
	public void setText(CharSequence p_sText) {
		m_xLbl.setText(p_sText);
	}
	
	public void setText(int p_iResId) {
		m_xLbl.setText(p_iResId);
	}
	
	public void setText(CharSequence p_sText, TextView.BufferType p_xBufferType) {
		m_xLbl.setText(p_sText, p_xBufferType);
	}
	
	public void setText(int p_iResId, TextView.BufferType p_xBufferType) {
		m_xLbl.setText(p_iResId, p_xBufferType);
	}

	
	@Override
	protected void onLayout(boolean	p_bChanged, int p_iLeft, int p_iTop, int p_iRight, int	p_iBottom) {
		super.onLayout(p_bChanged, p_iLeft, p_iTop, p_iRight, p_iBottom);

		int iHeight = p_iBottom - p_iTop;

		if (p_bChanged) {
			fixBorderDimensions(m_xBgImgL, iHeight);
			fixBorderDimensions(m_xBgImgR, iHeight);
		}
	}
	
	private void construct(Context	p_xContext,	AttributeSet p_xAttrs) {
		// Default label, kept when there are no attributes or no android:text value.
		String sLblText = "TEST";

		if (p_xAttrs != null) {

			String	sLblTmp = p_xAttrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
			if (sLblTmp != null) {
				// A value starting with @ is a resource reference, so its id is read and the
				// string loaded, with android.R.string.unknownName as the fallback id.
				if (sLblTmp.startsWith("@")) {
					sLblTmp = getResources().getString(p_xAttrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android",	"text", android.R.string.unknownName));
				}
				sLblText = sLblTmp;
			}
		}

		// Background, left
		m_xBgImgL = new ImageView(p_xContext);
		// The end images get weight 0, so they keep the width fixBorderDimensions assigns, while
		// the center image's weight of 1 takes the remaining width.
		m_xBgImgL.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
		m_xBgImgL.setScaleType(ImageView.ScaleType.FIT_XY);
		m_xBgImgL.setImageResource(R.drawable.btn_b_1);
		
		// Background, center
		m_xBgImgC = new ImageView(p_xContext);
		m_xBgImgC.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		m_xBgImgC.setScaleType(ImageView.ScaleType.FIT_XY);
		m_xBgImgC.setImageResource(R.drawable.btn_b_2);
		
		// Background, right
		m_xBgImgR = new ImageView(p_xContext);
		m_xBgImgR.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
		m_xBgImgR.setScaleType(ImageView.ScaleType.FIT_XY);
		m_xBgImgR.setImageResource(R.drawable.btn_b_3);
		
		// Compound background
		m_xBgContainer = new LinearLayout(p_xContext);
		m_xBgContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		m_xBgContainer.addView(m_xBgImgL);
		m_xBgContainer.addView(m_xBgImgC);
		m_xBgContainer.addView(m_xBgImgR);
		
		
		// Button text
		m_xLbl = new TextView(p_xContext);
		m_xLbl.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		m_xLbl.setGravity(Gravity.CENTER);
		m_xLbl.setTextColor(0xff65c3f7);
		// The app singleton's font is only applied outside the layout editor; in the editor the
		// default typeface stays.
		if (!isInEditMode()) {
			m_xLbl.setTypeface(PowerGridApp.Get().GetFontDefault());
		}
		m_xLbl.setText(sLblText);

		// Attach background and text
		addView(m_xBgContainer);
		addView(m_xLbl);
	}
	
	private void fixBorderDimensions(ImageView	p_xImg,	int p_iHeight) {
		ViewGroup.LayoutParams xLayoutParams = p_xImg.getLayoutParams();
		Drawable xDrawable = p_xImg.getDrawable();

		float fIWidth =	xDrawable.getIntrinsicWidth();
		float fIHeight = xDrawable.getIntrinsicHeight();
		
		xLayoutParams.height = p_iHeight;
		// Width scales with height to keep the drawable's proportions; for example, a 20x60
		// drawable at a height of 90 gives (90 / 60) * 20 = 30.
		xLayoutParams.width	= (int) ((p_iHeight	/ fIHeight)	* fIWidth);

		p_xImg.setLayoutParams(xLayoutParams);
	}

	
}
