/*
 * Checks, by drawing into a bitmap, that ScrimInsetsFrameLayout paints its insetForeground colour
 * only over the insets passed to fitSystemWindows, and paints nothing before any insets arrive.
 */
package com.renmelin.popularacudedicatii;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, which the getPixel assertions read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    /**
     * Measures at EXACTLY 100 by 100, lays the view out at that size and draws it into a fresh
     * ARGB_8888 bitmap, whose pixels start transparent.
     */
    private static Bitmap render(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void scrimCoversOnlyTheInsetsItWasGiven() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs);

        Bitmap before = render(layout);
        assertEquals(Color.TRANSPARENT, before.getPixel(50, 2));

        // Rect takes left, top, right, bottom, so the scrim should fill rows 0 to 9 and 80 to 99:
        // (50,2) and (50,90) fall inside, (50,50) lies between them, and (2,50) lies where the
        // left inset is zero.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        Bitmap after = render(layout);
        assertEquals(Color.RED, after.getPixel(50, 2));
        assertEquals(Color.RED, after.getPixel(50, 90));
        assertEquals(Color.TRANSPARENT, after.getPixel(50, 50));
        assertEquals(Color.TRANSPARENT, after.getPixel(2, 50));
    }
}
