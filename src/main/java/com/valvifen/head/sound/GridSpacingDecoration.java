package com.valvifen.head.sound;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces grid items evenly: half the spacing (in dp) on each side of every item.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int half;

    public GridSpacingDecoration(Context context, float spacing) {
        // Neighbours get two halves, so the full spacing lies between them and half at the edges.
        // For example, 8dp at density 1.5 gives 6px on each side.
        half = Math.round(spacing * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(half, half, half, half);
    }
}
