package com.valvifen.head.sound;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A RecyclerView layout manager that works like GridLayoutManager, except that on
 * tablets it adjusts the number of columns so that each box is about as wide as
 * the screen width divided by the requested number of columns.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columns;

    /**
     * Recomputes the span count once the RecyclerView has a real width, then removes itself so it
     * fires only once.
     */
    protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Before Jelly Bean only the older, deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager())
                    .setSpanCount(
                            computeSpanCount(columns)
                    );
        }
    }

    /**
     * Constructs the layout manager.
     *
     * @param context       The context to use.
     * @param columns       The requested number of columns.
     */
    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Computes the number of columns based on the actual, rendered width of the
     * recyclerView, compared to a desired width. Adjusts the number of columns to
     * achieve a balanced fit, with each item being about the ideal
     * size per width.
     *
     * @param columns   The specified number of columns.
     * @return  The adjusted number of columns per row.
     */
     protected final int computeSpanCount(int columns) {

        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return columns;
        }

        // A width of 0 means the view has not been laid out yet; the requested count is returned
        // for now and fixed after layout.
        if(recyclerView.getWidth() == 0) {
            //If width of recyclerview rendered is not yet known (e.g. 0), then
            // hook into the layout lifecycle event
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recyclerView));
        } else {
            //adjust here based on actual recyclerview width
            Context context = recyclerView.getContext();

            if(ScreenUtils.isTablet(context)) {
                // Try the requested count and the next 8 counts; pick the one whose
                // column width is closest to the desired width, stopping once the
                // difference starts growing again.
                int recyclerViewWidth = recyclerView.getWidth();
                int screenWidth = ScreenUtils.getScreenWidth(context);
                // Example: a screen 1200 px wide with 3 columns gives a desired width of 400; a
                // 1000 px view then tries 333, 250 and so on, and 3 columns win.
                int desiredWidth = screenWidth / columns; //boxDpi
                int minimalWidthDelta = Integer.MAX_VALUE;
                int prevDelta = Integer.MAX_VALUE;
                for(int c=columns, max=columns+9; c < max; c++) {
                    int computedWidth = recyclerViewWidth / c;
                    int deltaWidth = Math.abs(computedWidth - desiredWidth);
                    if(deltaWidth < minimalWidthDelta) {
                        minimalWidthDelta = deltaWidth;
                        columns = c;
                    } else if(deltaWidth > prevDelta) {
                        return columns;
                    }
                    prevDelta = deltaWidth;
                }
            }

        }

        return columns;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(columns));

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Stored so later recomputations start from the count in use, including counts set by the
        // layout listener.
        this.columns = spanCount;
    }
}
