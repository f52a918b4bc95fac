/*
 * Builds a list screen for subclasses. onCreate picks a RecyclerView layout manager and decoration
 * from the subclass's abstract getters, attaches the adapter from createAdapter, and then runs
 * setup when needed. Layout type 1 gives a fixed column grid, 2 an adaptive grid sized by column
 * width limits, spacing and item size, and 0 a vertical list; any other value sets no layout
 * manager. The recyclerView field is shared with subclasses and with the reentry transition, which
 * waits for the list's next draw.
 */
package com.valvifen.head.sound;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class AndromoRecyclerActivity extends AndromoActivity {
    protected RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.Adapter<?> adapter;

    protected abstract int getLayoutType();

    protected abstract int getColumnCount();

    protected abstract int getMinColumnWidth();

    protected abstract int getMaxColumnWidth();

    protected abstract int getColumnSpacing();

    protected abstract float getItemWidth();

    protected abstract float getItemHeight();

    protected abstract boolean isAdaptive();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSpacing();

    protected abstract RecyclerView.Adapter<?> createAdapter();

    /**
     * Decoration 1 adds grid spacing of decorationSpacing and 2 adds line dividers; any other
     * value adds nothing. Only the two grid layouts call this.
     */
    private static void applyDecoration(RecyclerView recyclerView, int decoration, float decorationSpacing) {
        if (decoration == 1) {
            recyclerView.addItemDecoration(new GridSpacingDecoration(recyclerView.getContext(), decorationSpacing));
        } else if (decoration == 2) {
            recyclerView.addItemDecoration(new LineItemDecoration(recyclerView.getContext()));
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (useSharedTransition) {
            // Holds the returning shared element transition until the list has laid out again, so
            // the target item views exist when the animation starts.
            supportPostponeEnterTransition();
            recyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first so the transition starts only once, on
                        // the first pre-draw; returning true lets that frame draw.
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        supportStartPostponedEnterTransition();
                        return true;
                    }
                }
            );
        }
    }

    @Override
    public void onBackPressed() {
        // Stops any fling before the activity finishes.
        if (recyclerView != null) recyclerView.stopScroll();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must already hold a view with id recycler; otherwise the next line
        // throws a NullPointerException.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        if (getLayoutType() == 1) {
            layoutManager = new ColumnGridLayoutManager(this, getColumnCount());
            recyclerView.setLayoutManager(layoutManager);
            applyDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        }
        else
        if (getLayoutType() == 2) {
            layoutManager = new AdaptiveGridLayoutManager(this, getMinColumnWidth(), getMaxColumnWidth(), getColumnSpacing(), getItemWidth(), getItemHeight(), isAdaptive());
            recyclerView.setLayoutManager(layoutManager);
            applyDecoration(recyclerView, getDecorationType(), getDecorationSpacing());
        }
        else
        if (getLayoutType() == 0) {
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            // The cast only gives access to getOrientation, which is vertical for this
            // constructor.
            LinearLayoutManager llm = (LinearLayoutManager)layoutManager;
            // For a list, only decoration type 2 applies, as a platform divider; type 1 spacing is
            // ignored.
            if (getDecorationType() == 2) recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation()));
        }

        adapter = createAdapter();
        recyclerView.setAdapter(adapter);

        // Runs after the adapter is attached, either when the setup check fails or when the
        // needsSetup flag is set.
        if (!isSetupComplete(this) || needsSetup) runSetup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
