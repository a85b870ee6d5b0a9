/*
 * A block-sized tile that stacks four image views (background, normal, active, overlay) under a
 * title label in its lower part. The children get fixed bounds when created. Init takes four image
 * ids, a title and a custom index from a JSON object and leaves the tile inactive. SetActive swaps
 * the normal and active images and shows the overlay only while active. UpdateRsc pushes outdated
 * ImgRef bitmaps into their views, and detaching the tile frees all four.
 */
package org.dalvevio.powergrid;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvevio.json.JSONObject;

class TabBtn extends ViewGroup
{
	// members
	int m_iIdx;
	/**
	 * Read from "ci"; -1 when the key is absent.
	 */
	int m_iCustomIdx;
	int m_iW = 1;
	int m_iH = 1;
	
	ImgRef m_xImgRefBG,
		   m_xImgRefN,
		   m_xImgRefA,
		   m_xImgRefOvl;

	ImageView m_pxImgBG,
			  m_pxImgN,
			  m_pxImgA,
			  m_pxImgOvl;
	TextView m_pxLblTitle;
	
	String m_sTitle;

	// methods
	public TabBtn(Context p_xContext)
	{
		super( p_xContext );

		construct( p_xContext, -1 );
	}
	public TabBtn(Context p_xContext, int p_iIdx)
	{
		super( p_xContext );

		construct( p_xContext, p_iIdx );
	}
	private void construct(Context context, int p_iIdx)
	{
		m_iIdx = p_iIdx;
		m_iW = PowerGridApp.m_iBlockSize;
		// Height is 7/8 of the block; a block of 64 gives 56.
		m_iH = (int)(PowerGridApp.m_iBlockSize * 0.875);
		
		LayoutParams lp = new LinearLayout.LayoutParams( m_iW, m_iH );
		setLayoutParams( lp );
		
		m_pxImgBG = new ImageView( context );
		addView( m_pxImgBG );
		// onLayout does nothing, so each child gets its bounds here and keeps them.
		m_pxImgBG.layout( 0, 0, m_iW, m_iH );
		
		m_pxImgN = new ImageView( context );
		addView( m_pxImgN );
		m_pxImgN.layout( 0, 0, m_iW, m_iH );
		
		m_pxImgA = new ImageView( context );
		addView( m_pxImgA );
		m_pxImgA.layout( 0, 0, m_iW, m_iH );
		
		m_pxImgOvl = new ImageView( context );
		addView( m_pxImgOvl );
		m_pxImgOvl.layout( 0, 0, m_iW, m_iH );
		
		m_pxLblTitle = new TextView( context );
		addView( m_pxLblTitle );
		// With a height of 56, the label starts at 56*55/100 = 30, using integer division, and
		// fills the rest.
		m_pxLblTitle.layout( 0, m_iH*55/100, m_iW, m_iH );
		m_pxLblTitle.setGravity( Gravity.CENTER_HORIZONTAL );
		m_pxLblTitle.setTypeface( PowerGridApp.Get().GetFontDefault() );
		// Text size is a seventh of the width in pixels; a width of 64 gives 9.
		m_pxLblTitle.setTextSize( TypedValue.COMPLEX_UNIT_PX, m_iW/7 );
		
		m_xImgRefBG = new ImgRef();
		m_xImgRefN = new ImgRef();
		m_xImgRefA = new ImgRef();
		m_xImgRefOvl = new ImgRef();
	}
	
	// children are laid out once in construct()
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	@Override
	public void onDetachedFromWindow()
	{
		// Frees the bitmaps while detaching; a later UpdateRsc can set them again.
		InvalidateBitmaps();
		super.onDetachedFromWindow();
	}
	public void Init(JSONObject p_xData)
	{
		m_xImgRefOvl.setId( p_xData.optLong("tao") );
		m_xImgRefBG.setId( p_xData.optLong("tbg") );
		m_xImgRefN.setId( p_xData.optLong("iN") );
		m_xImgRefA.setId( p_xData.optLong("iA") );
		m_sTitle = p_xData.optString("t");
		m_iCustomIdx = p_xData.optInt("ci", -1);
				
		m_pxLblTitle.setText( m_sTitle );
		SetActive( false );
	}
	/**
	 * The background is not touched; the overlay's condition is the active flag, written as a
	 * negation.
	 */
	public void SetActive(boolean p_bActive)
	{
		m_pxImgN.setVisibility( p_bActive ?
				View.INVISIBLE : View.VISIBLE );
		m_pxImgA.setVisibility( p_bActive ?
				View.VISIBLE : View.INVISIBLE );
		m_pxImgOvl.setVisibility( !p_bActive ?
				View.INVISIBLE : View.VISIBLE );
	}
	public void InvalidateBitmaps()
	{
		m_xImgRefBG.free();
		m_xImgRefN.free();
		m_xImgRefA.free();
		m_xImgRefOvl.free();
	}
	/**
	 * Returns true when each image is current or was set now. Because && short-circuits, the first
	 * failure stops the attempt, and later images are not tried in that call.
	 */
	public boolean UpdateRsc()
	{
		return( (!m_xImgRefBG.isOutdated() || m_xImgRefBG.trySetBitmapOnImageView( m_pxImgBG ))
				&& (!m_xImgRefN.isOutdated() || m_xImgRefN.trySetBitmapOnImageView( m_pxImgN ))
				&& (!m_xImgRefA.isOutdated() || m_xImgRefA.trySetBitmapOnImageView( m_pxImgA ))
				&& (!m_xImgRefOvl.isOutdated() || m_xImgRefOvl.trySetBitmapOnImageView( m_pxImgOvl )) );
	}
}
