package com.valvifen.head.sound;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid whose column count follows its width: the fewest columns no wider than maxColumnWidth,
 * none narrower than minColumnWidth (widths and spacing in dp). In an adaptive grid each item also
 * takes the height that keeps its itemWidth:itemHeight shape at the column width.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final int minColumnWidth;
    private final int maxColumnWidth;
    private final int columnSpacing;
    private final float itemWidth;
    private final float itemHeight;
    private final boolean adaptive;
    private int columnWidth;

    public AdaptiveGridLayoutManager(Context context, int minColumnWidth, int maxColumnWidth, int columnSpacing,
                                     float itemWidth, float itemHeight, boolean adaptive) {
        super(context, 1);
        float density = context.getResources().getDisplayMetrics().density;
        // Widths and spacing are given in dp and kept in pixels; all the layout arithmetic below
        // is in pixels.
        this.minColumnWidth = Math.round(minColumnWidth * density);
        this.maxColumnWidth = Math.round(maxColumnWidth * density);
        this.columnSpacing = Math.round(columnSpacing * density);
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        this.adaptive = adaptive;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            // Rounds (width + spacing) / (column + spacing) up, giving the fewest columns that
            // fit. Width 1000, max 300, spacing 20: 1339 / 320 = 4 columns of 235.
            int columns = (width + columnSpacing + maxColumnWidth + columnSpacing - 1) / (maxColumnWidth + columnSpacing);
            // At least one column is kept, even when it is narrower than minColumnWidth.
            while (columns > 1 && (width - (columns - 1) * columnSpacing) / columns < minColumnWidth) {
                columns--;
            }
            columnWidth = (width - (columns - 1) * columnSpacing) / columns;
            setSpanCount(columns);
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        if (adaptive && columnWidth > 0) {
            // A column width of 235 with an item shape of 16:9 gives a height of round(132.2) =
            // 132.
            lp.height = Math.round(columnWidth * itemHeight / itemWidth);
        }
        return super.checkLayoutParams(lp);
    }
}
