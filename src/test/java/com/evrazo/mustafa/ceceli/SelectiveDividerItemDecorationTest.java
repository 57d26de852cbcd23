/*
 * Checks SelectiveDividerItemDecoration against a four-row list whose holders opt in or out of
 * dividers through DividerVisibilityFilter. One test calls getItemOffsets directly and compares
 * the offsets with the theme's listDivider height and the material_padding dimension. Another adds
 * the decoration, lays the list out and draws it into a bitmap. It then looks for painted pixels
 * in the gap before row 1, once per orientation. The last test checks that an unknown orientation
 * is rejected.
 */
package com.evrazo.mustafa.ceceli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Answers the decoration's per-row question with a flag fixed when the holder is made.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerVisibilityFilter {
        final boolean visible;

        Holder(View view, boolean visible) {
            super(view);
            this.visible = visible;
        }

        @Override
        public boolean isDividerVisible() {
            return visible;
        }
    }

    /**
     * Rows 0 to 3, opaque and 40 px square: row 0 a plain holder, rows 1 and 2 show a divider, row 3
     * does not.
     */
    private RecyclerView list() {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // The list creates holders in adapter order, one per item, so this count equals the
            // row's position.
            int created;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                int row = created++;
                View view = new View(context);
                view.setBackgroundColor(Color.WHITE);
                view.setLayoutParams(new RecyclerView.LayoutParams(40, 40));
                // An anonymous subclass is needed because ViewHolder is abstract; it leaves row 0
                // without the filter interface.
                return row == 0 ? new RecyclerView.ViewHolder(view) { } : new Holder(view, row != 3);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        return list;
    }

    @Test
    public void offsetsFollowPositionAndHolderFilter() {
        RecyclerView list = list();
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        // The divider's thickness comes from the theme's listDivider drawable, which the
        // decoration is expected to use when given null attributes.
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // A positive height keeps the divider offsets below distinct from the padding-only ones.
        assertTrue(divider > 0);

        Rect[] offsets = new Rect[4];
        for (int i = 0; i < 4; i++) {
            offsets[i] = new Rect();
            // Called directly with a fresh State, so the offsets do not depend on any layout
            // having run.
            decoration.getItemOffsets(offsets[i], list.getChildAt(i), list, new RecyclerView.State());
        }
        // Row 0 never gets a divider; the leading edge offset goes to row 1.
        assertEquals(new Rect(0, 0, 0, 0), offsets[0]);
        // Row 1 takes divider plus twice the padding on top, row 2 divider plus padding: with, for
        // example, a 2 px divider and 16 px padding, 34 px and 18 px.
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), offsets[1]);
        assertEquals(new Rect(0, divider + padding, 0, 0), offsets[2]);
        // The last row refuses a divider through its holder but keeps the trailing edge offset.
        assertEquals(new Rect(0, 0, 0, padding), offsets[3]);
    }

    /** The list with a decoration of the orientation, laid out and drawn at 200 by 200 px. */
    private Bitmap drawn(RecyclerView list, int orientation) {
        // Adding a decoration rebuilds the rows and their offsets here, so the offsets are in
        // place before measuring.
        list.addItemDecoration(new SelectiveDividerItemDecoration(context, null, orientation));
        // Measures and lays out by hand at exactly 200 px each way, because the list is never
        // attached to a window.
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        list.measure(size, size);
        list.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The list's onDraw paints decorations before its rows are drawn over them, so a divider
        // shows only in the gaps the offsets leave.
        list.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dividersShowInTheSpaceBeforeTheirRows() {
        RecyclerView list = list();
        Bitmap bitmap = drawn(list, LinearLayoutManager.VERTICAL);
        // The bitmap starts fully transparent and the list has no background, so any alpha just
        // above row 1 shows that the divider was drawn there.
        assertNotEquals(0, Color.alpha(bitmap.getPixel(20, list.getChildAt(1).getTop() - 1)));

        list = list();
        // The stand-in list lays its rows out as a LinearLayout of that orientation.
        list.setOrientation(LinearLayout.HORIZONTAL);
        // In a horizontal list the gap lies left of row 1; the check sits 20 px down, inside the
        // 40 px row height.
        bitmap = drawn(list, LinearLayoutManager.HORIZONTAL);
        assertNotEquals(0, Color.alpha(bitmap.getPixel(list.getChildAt(1).getLeft() - 1, 20)));
    }

    @Test
    public void refusesAnUnknownOrientation() {
        // 7 is neither HORIZONTAL (0) nor VERTICAL (1).
        assertThrows(IllegalArgumentException.class, () -> new SelectiveDividerItemDecoration(context, null, 7));
    }
}
