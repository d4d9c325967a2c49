/*
 * A LinearLayout that paints a drawable scrim over the system-window inset areas at its edges,
 * after its children are drawn. The scrim is read from the same styleable as the frame-layout
 * variant, fitSystemWindows records the insets and enables drawing, and the drawable's callback is
 * set while the view is attached.
 */
package com.renmelin.popularacudedicatii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	public interface InsetsCallback {
	}

	/** The drawable used to draw the scrim */
	private Drawable scrim;

	/** The rect used to draw the scrim */
	private Rect scrimBounds;

	/** The inset rectangle used for translucent windows */
	private Rect insets;

	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scrimBounds = new Rect();

		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		scrimBounds = new Rect();

		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) {
			return;
		}

		// Index 0 is the scrim drawable; when the attribute is absent it is null and no bands are
		// painted.
		scrim = a.getDrawable(0);

		a.recycle();
		// Drawing is enabled later by fitSystemWindows, and only if a scrim exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		// Example: width 1000, height 600, insets left 48, right 48, top 63 and bottom 0 give a
		// left band (0,63,48,600) and a right band (952,63,1000,600) below a full-width top band
		// of height 63.
		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// The scroll offset is added so the bands stay on the visible edges of a scrolled
			// view.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Left
			scrimBounds
					.set(0, insets.top, insets.left, height - insets.bottom);
			// Limiting the side bands to the range between the top and bottom insets avoids
			// painting the corners twice.
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height
					- insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			// Removes the translation so later drawing on this canvas is not shifted.
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy, so the stored insets are not changed if the caller reuses its Rect.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// True consumes the insets, so child views do not get them.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching the callback lets the drawable request redraws of this view; it is removed in
		// onDetachedFromWindow.
		if (scrim != null) {
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	/**
	 * Sets the callback
	 */
	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
