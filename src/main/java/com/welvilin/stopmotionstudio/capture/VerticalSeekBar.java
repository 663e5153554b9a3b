/*
 * Vertical SeekBar built on a horizontal one. Measure and size callbacks swap width and height.
 * onDraw paints a guide line, split around a centre circle in echo mode, then rotates and shifts
 * the canvas so the base class draws its track upright. Touches map the y position to progress,
 * with the top as maximum.
 */
package com.welvilin.stopmotionstudio.capture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		// Measures with the specs swapped and then swaps the result, so the bar's length becomes
		// this view's height.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base class lays out track and thumb using the swapped size.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected void onDraw(Canvas c) {

		// Draw cutted line.
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(3.0f);

		if (isEnabled()) {
			p.setColor(Color.WHITE);
		} else {
			p.setColor(Color.DKGRAY);
		}

		// Draw a line.
		if ( echoMode ==  true ) {
			// Draw two lines, with a hole in the middle.
			c.drawLine(getWidth() * 0.5f, getHeight() * 0.1f, getWidth() * 0.5f, getHeight() * 0.45f, p);
			// In echo mode, the gap from 45% to 55% leaves room for the circle at the middle.
			// There CAOnionskinController maps the control's midpoint to 0.
			c.drawLine(getWidth() * 0.5f, getHeight() * 0.55f, getWidth() * 0.5f, getHeight() * 0.90f, p);

			// Draw a circle.
			c.drawCircle(getWidth() * 0.5f, getHeight() * 0.5f, getWidth() * 0.5f - p.getStrokeWidth()*0.5f, p);
		} else {
			c.drawLine(getWidth() * 0.5f, getHeight() * 0.1f, getWidth() * 0.5f, getHeight() * 0.9f, p);
		}

		// Rotate canvas.
		c.rotate(-90);

		// Draw the scroll tack.
		c.translate(-getHeight(), 0);

		// Draw the stick.
		if (Build.VERSION.SDK_INT == 23) {
			// On API 23 only, the thumb is also drawn rotated 90 degrees about its own centre
			// before the base draw.
			drawRotatedThumb(c);
		}

		// Draw the super.
		super.onDraw(c);

	}

	void drawRotatedThumb(Canvas canvas) {
		final Drawable thumb = getThumb();

		if (thumb != null) {
			final Rect bounds = thumb.getBounds();
			canvas.save();
			canvas.rotate(90, bounds.exactCenterX(), bounds.exactCenterY());
			thumb.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled, returns false so the touch is not consumed.
		if (!isEnabled()) {
			return false;
		}

		// Progress is max minus the touched fraction of max. For max 100, height 400 and y 100
		// that gives 100 - 25 = 75, so the top is max and the bottom 0.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:

			// Update value.
			this.setProgress(getMax()
					- (int) (getMax() * event.getY() / getHeight()));

			// Re-running onSizeChanged makes the base class reposition the thumb using the swapped
			// dimensions.
			onSizeChanged(getWidth(), getHeight(), 0, 0);
			break;

		case MotionEvent.ACTION_CANCEL:
			break;
		}
		return true;

	}

	/**
	 * Chooses the guide shape in onDraw. setEchoMode invalidates so the line is redrawn at once.
	 */
	boolean echoMode = false;
	public void setEchoMode(boolean success) {
		this.echoMode = success;
		invalidate();
	}

    @Override
    public synchronized void setProgress(int progress) {
		super.setProgress(progress);
        // Same thumb refresh as in onTouchEvent, so progress set from code, such as by setValue,
        // also moves the thumb.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
