/*
 * Hit-tests touches against the bitmap's alpha channel. A down event on a transparent pixel is
 * refused so the touch goes on to views behind. An opaque one first notifies the listener and then
 * gets the normal ImageView handling.
 */
package com.cynolio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cynolio.model.OnStartPressingListener;

/**
 * An ImageView that only takes touches on the opaque part of its image, so overlapping controls
 * (the arrows around OK) each get their own taps. A press tells the OnStartPressingListener.
 */
public class ImageViewOpaque extends ImageView {

	private OnStartPressingListener listener;

	public ImageViewOpaque(Context context) {
		super(context);
	}

	public ImageViewOpaque(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnStartPressingListener(OnStartPressingListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Returning false on the down event means this view receives none of the gesture's
			// later events.
			if (isTransparentAt(event.getX(), event.getY()))
				return false;
			if (listener != null)
				listener.startPressing(this);
		}
		return super.onTouchEvent(event);
	}

	/**
	 * True when the point (view coordinates) falls outside the image or on a pixel with alpha 0.
	 * Images that are not bitmaps count as opaque.
	 */
	private boolean isTransparentAt(float x, float y) {
		Drawable d = getDrawable();
		if (d == null || !(d.getCurrent() instanceof BitmapDrawable))
			return false;
		Bitmap bitmap = ((BitmapDrawable) d.getCurrent()).getBitmap();
		if (bitmap == null || d.getBounds().width() <= 0 || d.getBounds().height() <= 0)
			return false;
		// view point -> drawable point (within its bounds) -> bitmap pixel
		float[] point = { x - getPaddingLeft(), y - getPaddingTop() };
		Matrix inverse = new Matrix();
		// The image matrix maps drawable space to view content, so its inverse takes the touch
		// point back into drawable space.
		getImageMatrix().invert(inverse);
		inverse.mapPoints(point);
		// Scales from drawable bounds to bitmap pixels: with bounds 200 wide and a bitmap 100
		// pixels wide, drawable x 50 becomes pixel 25.
		int px = (int) (point[0] * bitmap.getWidth() / d.getBounds().width());
		int py = (int) (point[1] * bitmap.getHeight() / d.getBounds().height());
		// Points off the bitmap, such as padding or empty space around a scaled image, count as
		// transparent.
		if (px < 0 || py < 0 || px >= bitmap.getWidth() || py >= bitmap.getHeight())
			return true;
		return Color.alpha(bitmap.getPixel(px, py)) == 0;
	}
}
