package com.alnotor.musikdjterbaruofflinefreedownload;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Measures a view with a 100x50 drawable and the given applyRatios; returns {width, height}. */
    private static int[] measure(String applyRatios, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.applyRatios, applyRatios).build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void eachRatioModeScalesTheDrawableToTheAvailableSpace() {
        int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int exactly200 = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
        int atMost1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // 1: the height follows the width.
        assertEquals(150, measure("1", exactly300, atMost1000)[1]);
        // 2: the width follows the height.
        assertEquals(400, measure("2", atMost1000, exactly200)[0]);
        // 3: both fit into 300x400, so the width limits the scale.
        int[] fitted = measure("3", MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(300, fitted[0]);
        assertEquals(150, fitted[1]);
        // In a vertical scroll the height is unspecified: 3 fits the width alone, 2 measures as usual.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int[] scrolled = measure("3", exactly300, unspecified);
        assertEquals(300, scrolled[0]);
        assertEquals(150, scrolled[1]);
        assertEquals(300, measure("2", exactly300, unspecified)[0]);
    }
}
