package com.renmelin.popularacudedicatii;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme, for the playback controls under the toolbar. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at, 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference is followed to its final resource; the call returns
        // false when the theme does not set the attribute at all.
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // Still 0 when the attribute resolves to an inline value rather than to a resource.
        return value.resourceId;
    }

    /** The primary text colour of the given theme (overlay) applied to the context. */
    public static int getThemedContext(Context context, int themeResId) {
        TypedArray a = new ContextThemeWrapper(context, themeResId)
                .obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Black when the theme sets no textColorPrimary.
            return a.getColor(0, Color.BLACK);
        } finally {
            // In finally, so the array is recycled even if getColor throws.
            a.recycle();
        }
    }

    /** A theme's text colour, made opaque for icons and text on the toolbar colour. */
    public static int getTextColor(int themeTextColor) {
        // Sets the alpha byte to 0xFF and keeps red, green and blue, e.g. 0x8A202020 becomes
        // 0xFF202020.
        return themeTextColor | 0xFF000000;
    }

    /** The second (dimmed) text colour: the theme's colour at 54 %, or the fallback when the theme has none. */
    public static int getTintColor(int themeTextColor, int fallback) {
        // A colour of 0 (transparent black) counts as no colour here.
        if (themeTextColor == 0) return fallback;
        // Keeps RGB and sets alpha to 0x8A, 138 of 255, about 54 %; e.g. 0xFF000000 becomes
        // 0x8A000000.
        return (themeTextColor & 0x00FFFFFF) | 0x8A000000;
    }
}
