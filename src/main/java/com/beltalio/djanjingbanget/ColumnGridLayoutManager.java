/*
 * Grid layout manager that chooses its column count from the RecyclerView's width each time it is
 * attached to a window. In portrait it tries counts from the stored span count upward and keeps
 * the one whose column width is closest to the screen width divided by that base. In landscape the
 * count is kept as it is. If the view has no width yet, a one-shot global layout listener repeats
 * the calculation after layout, and the view is held weakly and cleared on detach.
 */
package com.beltalio.djanjingbanget;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirror of the superclass span count, kept up to date by the setSpanCount override and used
     * as the base for each recalculation.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void onAttachedToWindow( RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>( view);
        // The result goes through setSpanCount and becomes the stored count, which is the base for
        // the next recalculation.
        int spanCount = computeSpanCount(this.spanCount);
        setSpanCount(spanCount);
    }

    @Override
    public void onDetachedFromWindow( RecyclerView view,  RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Returns the base unchanged when no view is attached.
     */
    protected final int computeSpanCount(int baseSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        }
        int bestColumns = baseSpanCount;
        if (recyclerView.getWidth() == 0) {
            // view is not laid out yet, so add listener to recalculate column count later
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new LayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isPortrait(context)) {
                // Portrait mode: choose the number of columns whose width is closest to
                // SCREEN WIDTH / baseSpanCount.
                int viewWidth = recyclerView.getWidth();
                // Example: screen width 1080 and base 2 give a desired width of 540. With a view
                // width of 1000, 2 columns give 500 (diff 40), then 3 give 333 (diff 207), so the
                // loop stops and keeps 2.
                int desiredColumnWidth = DisplayUtils.getScreenWidth(context) / baseSpanCount;
                int tmpSpanCount = 1;
                int lastColumnCountDiff = Integer.MAX_VALUE;
                int columnCountDiff = Integer.MAX_VALUE;
                // test spanCounts up to 8 greater than the default span count
                // to see which gives the best column width
                for (int i = 0; i < 9; i++) {
                    tmpSpanCount = baseSpanCount + i;
                    columnCountDiff = Math.abs(viewWidth / tmpSpanCount - desiredColumnWidth);
                    // An equal difference neither updates the best count nor stops the loop, so
                    // later counts are still tried.
                    if (columnCountDiff < lastColumnCountDiff) {
                        bestColumns = tmpSpanCount;
                        lastColumnCountDiff = columnCountDiff;
                    } else if (columnCountDiff > lastColumnCountDiff) {
                        // once column width starts getting
                        // farther from the desired value,
                        // further increases in columns will only increase the difference.
                        break;
                    }
                }
            } else {
                // Landscape mode: keep the default span count.
                bestColumns = baseSpanCount;  // screenWidth / (screenWidth / baseSpanCount) == baseSpanCount
            }
        }
        return bestColumns;
    }

    /**
     * The listener removes itself first so it runs only once. It applies the result to whatever
     * layout manager the view has at that moment.
     */
    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // The base is this manager's stored count, not the count of the layout manager fetched
            // from the view.
            int spanCount = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
            layoutManager.setSpanCount(spanCount);
        }
    }
}
