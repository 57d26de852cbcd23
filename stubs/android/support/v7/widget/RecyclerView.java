/*
 * Stand-in for the support library's RecyclerView: a plain list that creates and binds one holder
 * per adapter item and lays them out one after another, redone on notifyDataSetChanged. Item
 * decorations get their offsets as space outside the rows' margins and draw beneath the rows.
 */
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {
    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setWillNotDraw(false);
    }

    /**
     * Ignores the flag in this stub; the support library's RecyclerView uses it to skip resizing
     * itself when the adapter's contents change.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        layoutManager.recyclerView = this;
        setOrientation(layoutManager.orientation == LinearLayoutManager.HORIZONTAL ? HORIZONTAL : VERTICAL);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        populate();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        // This stub rebuilds every row, creating and binding new holders; the support library only
        // marks the decoration insets dirty and requests a layout.
        populate();
    }

    public ViewHolder getChildViewHolder(View child) {
        return ((LayoutParams) child.getLayoutParams()).holder;
    }

    public int getChildLayoutPosition(View child) {
        final ViewHolder holder = getChildViewHolder(child);
        return holder == null ? NO_POSITION : holder.position;
    }

    /** Creates, binds and adds one row per item, then gives each row its decorations' offsets. */
    void populate() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        final int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // In this stub a new holder is created for every item on each populate and all are
            // kept as children, with no recycling; the support library creates holders only for
            // the rows it lays out and reuses them.
            final ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            final LayoutParams params = holder.itemView.getLayoutParams() instanceof LayoutParams
                    ? (LayoutParams) holder.itemView.getLayoutParams() : generateDefaultLayoutParams();
            params.holder = holder;
            addView(holder.itemView, params);
        }
        final Rect offsets = new Rect();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final Rect insets = ((LayoutParams) child.getLayoutParams()).insets;
            insets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                // This stub asks for offsets only here, not on each layout as the support library
                // does, so a change in a decoration's offsets shows only after another populate.
                decoration.getItemOffsets(offsets, child, this, state);
                insets.set(insets.left + offsets.left, insets.top + offsets.top,
                        insets.right + offsets.right, insets.bottom + offsets.bottom);
            }
        }
    }

    /** Widens each row's margins by its decoration insets (sign 1) or takes them off again (-1). */
    private void shiftMargins(int sign) {
        for (int i = 0; i < getChildCount(); i++) {
            final LayoutParams params = (LayoutParams) getChildAt(i).getLayoutParams();
            params.setMargins(params.leftMargin + sign * params.insets.left, params.topMargin + sign * params.insets.top,
                    params.rightMargin + sign * params.insets.right, params.bottomMargin + sign * params.insets.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        shiftMargins(1);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        shiftMargins(-1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        shiftMargins(1);
        super.onLayout(changed, l, t, r, b);
        shiftMargins(-1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this, state);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return getOrientation() == VERTICAL
                ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class ItemDecoration {

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        ViewHolder holder;
        final Rect insets = new Rect();

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public static class State {
    }
}
