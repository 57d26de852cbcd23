/*
 * Checks how AspectRatioImageView sizes itself under exact measure specs. Each case builds the
 * view from an attribute set holding an aspectMeasureFrom flag, a parent id and a parent width
 * ratio of 0.5, gives it a ShapeDrawable whose intrinsic size sets the ratio, measures it and
 * reads back the measured size. The cases cover height from width, width from height, fitting
 * inside both sides, and a width capped by a named ancestor.
 */
package com.evrazo.mustafa.ceceli;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The ancestor attribute always names R.id.recycler, but only namedAncestorCapsTheWidth gives
     * a parent that id, so the other cases measure a view with no such ancestor.
     */
    private AspectRatioImageView view(String measureFrom, int drawableWidth, int drawableHeight) {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMeasureFrom, measureFrom)
                .addAttribute(R.attr.aspectParentId, "@id/recycler")
                .addAttribute(R.attr.aspectParentWidthRatio, "0.5")
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void heightFollowsWidth() {
        // A 300 by 150 image is 2:1, so the exact width of 200 gives a height of 100 and the
        // offered height of 1000 is not kept.
        AspectRatioImageView view = view("1", 300, 150);
        measure(view, 200, 1000);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        // A 150 by 300 image is 1:2, so the exact height of 200 gives a width of 100.
        AspectRatioImageView view = view("2", 150, 300);
        measure(view, 1000, 200);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitInsideBothSides() {
        // The 2:1 image must fit a 100 by 100 box: the width is the tighter side, so it stays 100
        // and the height becomes 50.
        AspectRatioImageView view = view("3", 200, 100);
        measure(view, 100, 100);
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void namedAncestorCapsTheWidth() {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        AspectRatioImageView view = view("1", 300, 150);
        // The view is added as a child so the FrameLayout with the recycler id sits above it when
        // it is measured.
        ancestor.addView(view);
        measure(view, 1000, 1000);
        // Half of the ancestor's 400 gives a content width of 200, so the height is 100.
        assertEquals(100, view.getMeasuredHeight());
    }
}
