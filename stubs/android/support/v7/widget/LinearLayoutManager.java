/*
 * Stand-in for the support library's LinearLayoutManager: the orientation of a stand-in
 * RecyclerView, and the position queries and scrolling the app asks of it.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    final int orientation;
    RecyclerView recyclerView;

    public LinearLayoutManager(Context context) {
        // Always vertical; unlike the library, no constructor takes an orientation.
        orientation = VERTICAL;
    }

    /** The adapter position of the first row wholly inside the list's visible area. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView != null) {
            final int top = recyclerView.getScrollY();
            final int bottom = top + recyclerView.getHeight();
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                final View child = recyclerView.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom && child.getHeight() > 0) {
                    return recyclerView.getChildLayoutPosition(child);
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scrolls the list so that the row at the position comes as near its top as the rows allow. */
    public void scrollToPosition(int position) {
        if (recyclerView == null || position < 0 || position >= recyclerView.getChildCount()) {
            return;
        }
        final View last = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        final int maxScroll = Math.max(0, last.getBottom() - recyclerView.getHeight());
        recyclerView.scrollTo(0, Math.min(recyclerView.getChildAt(position).getTop(), maxScroll));
    }
}
