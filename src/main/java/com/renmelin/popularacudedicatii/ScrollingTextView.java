/*
 * A TextView that always reports having focus and passes on only focus gains, so TextView
 * behaviour that depends on focus, such as a marquee, keeps running.
 */
package com.renmelin.popularacudedicatii;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{

	@Override
	public boolean isFocused() { return true; }

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
	{
		// Focus losses are not forwarded, so TextView does not reset its focus-dependent state
		// when another view takes focus.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) 
	{
		// Likewise, losing window focus is not passed on to TextView.
		if (focused)
			super.onWindowFocusChanged(focused);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
