package org.dalvevio.powergrid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

public class ImgRef {
	private final static String TAG = "ImgRef";

	/// ID of bitmap that should be shown in this view
	private long m_iId;
	/// ID of bitmap that actually is shown in this view
	private long m_iAquiredId;

	// Currently acquired bitmap
	private Bitmap m_xBmp;
	// View, if we work on a view-background
	private View m_xBgView;
	// View, if we work on a imageView
	private ImageView m_xImgView;

	public ImgRef() {
		init(0);
	}
	public ImgRef(long p_iId) {
		init(p_iId);
	}
	private void init(long p_iId) {
		m_iId = p_iId;
		m_iAquiredId = 0;
		m_xBgView = null;
		m_xImgView = null;
	}

	@Override
	protected void finalize() throws Throwable {
		free();
		super.finalize();
	}

	// Release any resources we might hold or reset to source state
	public void free() {
		if (m_iAquiredId != 0) {        // did we squat a bitmap?
			if (m_xBgView != null) {    // did we set bg-drawable?
				// Un-register ourself from drawable, if we really set one at all
				if (m_xBgView.getBackground() != null) {
					m_xBgView.getBackground().setCallback(null);
					m_xBgView.setBackgroundDrawable(null);
					m_xBgView = null;
				}
			}
			if (m_xImgView != null) {    // did we set image-view-bitmap?

				// if yes -> clear it
				m_xImgView.setImageBitmap(null);
				m_xImgView = null;
			}

			m_xBmp = null;

			// Release cached reference
			ResourceMgr.Get().ReleaseImage(m_iAquiredId);
			m_iAquiredId = 0;
		}
	}

	public void setId(long p_iId) {
		m_iId = p_iId;
	}
	public boolean isBitmap() {
		return m_xBmp != null;
	}
	public boolean isOutdated() {
		return m_iId != m_iAquiredId;
	}
	public int getWidth() {
		if(m_xBmp == null) {
			return -1;
		}
		return (int)(m_xBmp.getWidth() * ResourceMgr.Get().GetDownscaleFactor());
	}
	public int getHeight() {
		if(m_xBmp == null) {
			return -1;
		}
		return (int)(m_xBmp.getHeight() * ResourceMgr.Get().GetDownscaleFactor());
	}
	public int getPixel(int p_iX, int p_iY) {
		if(m_xBmp == null) {
			return -1;
		}
		return m_xBmp.getPixel((int)(p_iX / ResourceMgr.Get().GetDownscaleFactor()),
							   (int)(p_iY / ResourceMgr.Get().GetDownscaleFactor()));
	}

	// Tries to update cached image if ID has changed
	// Returns: c/true: image has been loaded (could be 0, none)
	//			c/false: image could not be fetched yet
	public boolean updateCacheImage(boolean p_bDiskCachable) {
		boolean bIsBmp = true;

		// Try to get bitmap from resource-manager
		ResourceMgr xResMgr = ResourceMgr.Get();
		Bitmap xBmp = xResMgr.GetImage(m_iId, p_bDiskCachable);

		if (xBmp != null || m_iId == 0) {
			// Got one

			// ==== Local completion routine ==================================================================================

			// Successfully got bitmap. Set it

			m_xBmp = xBmp;

			// Did we already squat a bitmap?
			if (m_iAquiredId != 0) {
				// If so -> release it
				xResMgr.ReleaseImage(m_iAquiredId);
			}
			// Store acquired image ID
			m_iAquiredId = m_iId;
		} else {
			// Failed to get cache image-> we will return false
			bIsBmp = false;
		}

		return bIsBmp;
	}

	// NOTE: All trySet* and tryDraw* methods will only return success if they could 
	// actually set the image. Therefore it might happen you have to try more than once

	// Attempt to set current bitmap as bg on specified view
	// Returns:	c/true: View has been updated
	//			c/false: image was not available -> trySetBitmapOnViewBackground() should be called later again
	public boolean trySetBitmapOnViewBackground(View p_xView) {
		return trySetBitmapOnViewBackground(p_xView, true);
	}
	public boolean trySetBitmapOnViewBackground(View p_xView, boolean p_bDiskCachable) {
		boolean bIsBmp = true;

		// Try to get bitmap from resource-manager
		ResourceMgr xResMgr = ResourceMgr.Get();
		Bitmap xBmp = xResMgr.GetImage(m_iId, p_bDiskCachable);

		if (xBmp != null || m_iId == 0) {
			// Got one
			// Currently, we only support a single view to get fed with a single ImgHdl -> assert
			assert m_xBgView == null || m_xBgView == p_xView;

			// ==== Local completion routine ==================================================================================

			// Successfully got bitmap. Set it
			m_xBgView = p_xView;
			if (xBmp == null) {
				m_xBgView.setBackgroundDrawable(null);
			} else {
				m_xBgView.setBackgroundDrawable(new BitmapDrawable(xBmp));
			}
			m_xBmp = xBmp;

			// Did we already squat a bitmap?
			if (m_iAquiredId != 0) {
				// If so -> release it
				xResMgr.ReleaseImage(m_iAquiredId);
			}
			// Store acquired image ID
			m_iAquiredId = m_iId;
		} else {
			// Failed to get cache image-> we will return false
			bIsBmp = false;
		}

		return bIsBmp;
	}
	
	
	// Attempt to set current bitmap on specified image view
	// Returns:	c/true: View has been updated
	//			c/false: image was not available -> trySetBitmapOnImageView() should be called later again

	public boolean trySetBitmapOnImageView(ImageView p_xImgView) {
		return trySetBitmapOnImageView(p_xImgView, true);
	}
	public boolean trySetBitmapOnImageView(ImageView p_xImgView, boolean p_bDiskCachable) {
		boolean bIsBmp = true;

		// Try to get bitmap from resource-manager
		ResourceMgr xResMgr = ResourceMgr.Get();
		Bitmap xBmp = xResMgr.GetImage(m_iId, p_bDiskCachable);

		if (xBmp != null || m_iId == 0) {
			// Got one
			// Currently, we only support a single view to get fed with a single ImgHdl -> assert
			assert m_xImgView == null || m_xImgView == p_xImgView;

			// ==== Local completion routine ==================================================================================

			// Successfully got bitmap. Set it
			m_xImgView = p_xImgView;
			m_xImgView.setImageBitmap(xBmp);
			m_xBmp = xBmp;

			// Did we already squat a bitmap?
			if (m_iAquiredId != 0) {
				// If so -> release it
				xResMgr.ReleaseImage(m_iAquiredId);
			}
			// Store acquired image ID
			m_iAquiredId = m_iId;
		} else {
			// Failed to get cache image-> we will return false
			bIsBmp = false;
		}

		return bIsBmp;
	}

	// Attempt to draw image using given Dst-rect and Paint-context
	// Returns:	c/true: image could be drawn
	//			c/false: image was not available -> tryDrawOnCanvas() should be called later again
	public boolean tryDrawOnCanvas(Canvas p_xCanvas, Rect p_xDst, Paint p_xPaint) {
		boolean bRet = true;

		// Be sure to have latest image referenced
		if (isOutdated()) {
			updateCacheImage(true);
		}

		if (m_iId != 0) {
			if (bRet = isBitmap()) {
				p_xCanvas.drawBitmap(m_xBmp, null, p_xDst, p_xPaint);
			}
		}

		return bRet;
	}
}
