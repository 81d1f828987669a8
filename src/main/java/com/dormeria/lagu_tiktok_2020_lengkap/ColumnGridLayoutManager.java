package com.dormeria.lagu_tiktok_2020_lengkap;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager{

    /**
     * Mirrors the span count through setSpanCount().
     */
    protected int spanCount;

    /**
     * The column count given to the constructor, which each recomputation starts from.
     */
    protected final int defaultSpanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        defaultSpanCount = spanCount;
    }


    /**
     * Determine the number of spans (columns) to use in the grid.
     * Tries up to 9 column counts, starting at the given one, and picks the one whose column width
     * is closest to the target column width, stopping as soon as the difference grows again.
     *
     * @param columns default column / span count to use in the grid
     */
    protected final int computeSpanCount(int columns){
        RecyclerView recyclerView  = recyclerViewRef.get();

        if( recyclerView == null ){
            return columns;
        }
        // The width isn't known yet: compute the spans again once the view has been laid out.
        if( recyclerView.getWidth() == 0 ){
            // The listener runs once after layout, removes itself, and applies the recomputed
            // count.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return columns;
        }

        Context context = recyclerView.getContext();

        if( ScreenUtils.useAdaptiveColumns(context) ){
            int currentWidth = recyclerView.getWidth();
            // Example: target width 1200 with 3 columns gives a target of 400. On a 1080 wide
            // view, 3 columns give 360 (difference 40) and 4 give 270 (difference 130). The
            // difference rises, so 3 is returned. columns must be greater than 0.
            int targetColumnWidth = ScreenUtils.getTargetWidth(context) / columns;

            int smallestDifference = Integer.MAX_VALUE;
            int bestColumns = columns;
            int previousDifference = Integer.MAX_VALUE;

            // Candidates are columns through columns + 8.
            for( int i = 0; i < 9; i++ ){
                int newColumns = columns + i;

                int newColumnWidth = ( currentWidth / newColumns );
                int difference = Math.abs(newColumnWidth - targetColumnWidth);

                if( difference < smallestDifference ){
                    bestColumns = newColumns;
                    smallestDifference = difference;
                }
                else if( difference > previousDifference ){
                    // the difference has started increasing again: optimum reached
                    return bestColumns;
                }
                previousDifference = difference;
            }
            return bestColumns;
        }

        return columns;
    }

    /**
     * The recyclerview this LayoutManager is being placed on
     *
     * @param recyclerView The RecyclerView to which this layout manager is attached
     */
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // A weak reference, so this manager does not keep a detached RecyclerView alive.
        recyclerViewRef = new WeakReference<>(recyclerView);

        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    /**
     * When this LayoutManager is detached from a Window,
     * the reference to the RecyclerView is cleared
     */
    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);

        spanCount = count;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Choose the optimum number of columns based on current display width:

            int adjustedColumns = computeSpanCount(defaultSpanCount);
            // Assumes the view still uses a GridLayoutManager. Any other manager fails this cast.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(adjustedColumns);
        }
    }
}
