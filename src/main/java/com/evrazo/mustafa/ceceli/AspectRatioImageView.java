/*
 * Sizes an image view from its drawable's intrinsic aspect ratio, with optional limits taken from
 * an ancestor view. The constructor reads a bitmask and the ancestor settings from XML attributes
 * into final fields. onMeasure first walks up the parent chain to the ancestor with the configured
 * id. It shrinks the available content width and height to a fraction of that ancestor's size,
 * then picks one of three sizing modes from the bitmask. Each mode passes exact measure specs on
 * to ImageView's own measurement.
 */
package com.evrazo.mustafa.ceceli;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean measureWidthFromHeight;
    private final boolean measureHeightFromWidth;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        int  measureFrom = a.getInt(R.styleable.AspectRatioImageView_aspectMeasureFrom, 0);

        // Bit 1 selects deriving height from width and bit 2 width from height. A value of 3 sets
        // both and makes onMeasure fit the image uniformly inside both limits, while the default 0
        // leaves measurement entirely to ImageView.
        measureHeightFromWidth = ((measureFrom & 1) == 1);
        measureWidthFromHeight = ((measureFrom & 2) == 2);
        // -1 means no ancestor is configured, which onMeasure checks before walking the parent
        // chain.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
        // Both ratios default to 1.0, and when both stay at 1.0 the ancestor search is skipped
        // even if an id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectParentWidthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectParentHeightRatio, 1.0f);
        // Recycling returns the TypedArray to the framework's pool; every value needed later is
        // already stored in the fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int             widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int             heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int             widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int             heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        // Padding is removed from the spec sizes here and added back to each computed size, so the
        // aspect ratio applies to the content area only.
        int             paddingAdjustX = getPaddingLeft() + getPaddingRight();
        int             paddingAdjustY = getPaddingTop() + getPaddingBottom();
        double          adjustedWidth  = MeasureSpec.getSize(widthMeasureSpec) - paddingAdjustX;
        double          adjustedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingAdjustY;
        final Drawable  d = getDrawable();

        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Climbs one parent at a time until it meets the configured id or a parent that is not
            // a View, such as the hierarchy's root; only the nearest match is used.
            for (ViewParent view = getParent(); view != null; view = view.getParent()) {
                if (!(view instanceof View)) {
                    break;
                }

                if (((View)view).getId() == parentViewId) {
                    ViewGroup.LayoutParams  layoutParams = ((View)view).getLayoutParams();

                    if (layoutParams != null) {
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative constants and fall back to the measured width.
                        // Example: measured width 1000, widthRatio 0.5 and 20 px horizontal
                        // padding give a limit of 480.
                        double maxWidth =
                            (layoutParams.width > 0) ?
                            layoutParams.width : ((View)view).getMeasuredWidth();

                        maxWidth = (maxWidth * widthRatio) - paddingAdjustX;

                        double  maxHeight =
                            (layoutParams.height > 0) ?
                            layoutParams.height * heightRatio - paddingAdjustY :
                            ((View)view).getMeasuredHeight() * heightRatio - paddingAdjustY;

                        // A limit can only lower the available size, and a non-positive limit, as
                        // from an ancestor measured at 0, is ignored.
                        if (maxWidth > 0 && adjustedWidth > maxWidth) {
                            adjustedWidth = maxWidth;
                        }

                        if (maxHeight > 0 && adjustedHeight > maxHeight) {
                            adjustedHeight = maxHeight;
                        }
                    }

                    break;
                }
            }
        }

        /*
         * If there's no drawable available then we can simply invoke our super class and return.
         */
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (measureHeightFromWidth && measureWidthFromHeight) {
            /*
             * Scale the drawable uniformly so that it fits within both the
             * adjusted width and the adjusted height.
             */
            double  drawableWidth = d.getIntrinsicWidth();
            double  drawableHeight = d.getIntrinsicHeight();

            // A drawable without an intrinsic size, such as a plain color, has no aspect ratio, so
            // normal measurement is used.
            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double  widthScale = Math.abs(adjustedWidth / drawableWidth);
                double  heightScale = Math.abs(adjustedHeight / drawableHeight);
                // The smaller scale keeps the image inside both limits. Example: a 200x100
                // drawable with 400x300 available gives scales 2 and 3, so scale 2 and an exact
                // 400x200 content size; adding 0.5 before the int cast rounds to nearest.
                double  scale = Math.min(widthScale, heightScale);

                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(
                        (int)(drawableWidth * scale + 0.5) + paddingAdjustX, MeasureSpec.EXACTLY
                    ),
                    MeasureSpec.makeMeasureSpec(
                        (int)(drawableHeight * scale + 0.5) + paddingAdjustY, MeasureSpec.EXACTLY
                    )
                );
            }
        } else if (measureHeightFromWidth) {
            /*
             * Derive the height from the available width and the drawable's aspect ratio.
             */
            double  width = d.getIntrinsicWidth();

            if (width <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double  height = d.getIntrinsicHeight();

                // Width keeps its original spec while height becomes exact. Example: a 200x100
                // drawable, 300 px of adjusted width and 10 px vertical padding give (100*300)/200
                // + 0.5 = 150.5, cast to 150, plus 10 = 160.
                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(
                        (int)((height * adjustedWidth) / width + 0.5) + paddingAdjustY,
                        MeasureSpec.EXACTLY
                    )
                );
            }
        } else if (measureWidthFromHeight) {
            /*
             * Derive the width from the available height and the drawable's aspect ratio.
             */
            double  height = d.getIntrinsicHeight();

            if (height <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                double  width = d.getIntrinsicWidth();

                // Mirror of the height-from-width case: the height spec passes through unchanged
                // and the width is made exact from the adjusted height.
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(
                        (int)((width * adjustedHeight) / height + 0.5) + paddingAdjustX,
                        MeasureSpec.EXACTLY
                    ),
                    heightMeasureSpec
                );
            }
        } else {
            // With neither bit set the ancestor limits computed above have no effect.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
