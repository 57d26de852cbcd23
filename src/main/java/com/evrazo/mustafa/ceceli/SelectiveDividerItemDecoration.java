package com.evrazo.mustafa.ceceli;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An {@link android.support.v7.widget.RecyclerView.ItemDecoration} for {@link android.support.v7.widget.RecyclerView}
 * that can be used as a divider between items, in either horizontal or vertical orientation. Whether an item gets a
 * divider is decided by its view holder when it implements {@link DividerVisibilityFilter}, otherwise by a default.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Taken from the theme's android:listDivider; its intrinsic height or width sets both the
     * drawn thickness and the space reserved per item.
     */
    private Drawable divider;
    private int edgeOffset;
    private int orientation;
    private boolean defaultDividerVisible;
    /**
     * When true, the leading edge offset goes to position 1 instead of position 0.
     */
    private boolean skipFirstItem;
    private int dividerPadding;

    /**
     * Throws IllegalArgumentException unless orientation is LinearLayoutManager.VERTICAL or
     * HORIZONTAL.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a =
                context.obtainStyledAttributes(
                        attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        skipFirstItem = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = dividerPadding;
    }

    /**
     * Implemented by a view holder to decide per item whether a divider is drawn before it.
     */
    public interface DividerVisibilityFilter {

        boolean isDividerVisible();
    }

    /**
     * Holders that do not implement DividerVisibilityFilter fall back to defaultDividerVisible.
     */
    private boolean shouldDecorate(View child, RecyclerView parent) {

        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        if (holder instanceof DividerVisibilityFilter) {
            return ((DividerVisibilityFilter) holder).isDividerVisible();
        } else {
            return defaultDividerVisible;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Position 0 gets no divider, as in getItemOffsets; any other attached child does.
        int i = 0;
        final int dividerHeight = divider.getIntrinsicHeight();
        for (; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider ends at the child's top edge, outside its top margin, in the space
                // reserved above it, and follows its Y translation rounded to the nearest pixel.
                final int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                final int top = bottom - dividerHeight;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        int i = 0;
        final int dividerWidth = divider.getIntrinsicWidth();
        for (; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Same placement as the vertical case, but on the left edge and following X
                // translation.
                final int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                final int left = right - dividerWidth;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        final int dataSize = parent.getAdapter().getItemCount();
        int startOffset = 0;
        int endOffset = 0;
        // Position where the leading edge offset applies; 1 when skipFirstItem is set.
        int firstItemPosition = skipFirstItem ? 1 : 0;
        // An item matching both first and last position gets only the start offset, because of the
        // else.
        if (itemPosition == firstItemPosition) { // First element need offset
            startOffset = edgeOffset;
        } else if (itemPosition == dataSize - 1) { // Last element need offset
            endOffset = edgeOffset;
        }

        // Position 0 never reserves divider space, matching drawing, which also skips it.
        if (itemPosition > 0 && shouldDecorate(view, parent)) {
            // If item has divider adds divider offset to the start/top offset.
            startOffset = startOffset + dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Only this second set takes effect. Example: divider height 2 and padding 16 on a
                // middle item give top 18, bottom 0.
                outRect.set(0, divider.getIntrinsicHeight() + startOffset, 0, endOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + startOffset, 0, endOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, startOffset, 0, endOffset);
            } else {
                outRect.set(startOffset, 0, endOffset, 0);
            }
        }
    }
}
