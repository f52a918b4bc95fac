/*
 * Configures the launcher page by returning fixed values for DashboardActivity's layout, column,
 * spacing and decoration settings, and the adapter to show. The adapter reads activity_000_classes
 * once. It titles each cell through Configurator.getDefaultTitle by its position. A tap starts the
 * activity whose class name is the package name joined to that entry.
 */
package com.valvifen.head.sound;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the app's pages by title; a tap starts that page.
 */
public class MainActivity extends DashboardActivity {

    /**
     * One row per page of activity_000_classes.
     */
    private final class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Read once when the adapter is built; the item count and the click lookup both use this
         * array, so a cell's title and its target match by position.
         */
        private final String[] pages = getActivityClasses();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract;
            // dashboard_item's root must be a TextView, since onBindViewHolder casts itemView to
            // one.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(Configurator.getDefaultTitle(MainActivity.this, position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up when the cell is tapped, not when it was bound.
                    String page = pages[holder.getAdapterPosition()];
                    // For example, the entry Website_1 in package com.valvifen.head.sound starts
                    // com.valvifen.head.sound.Website_1.
                    startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + page));
                }
            });
        }

        @Override
        public int getItemCount() {
            return pages.length;
        }
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isRootActivity() {
        return true;
    }

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    protected int getLayoutType() {
        return 1;
    }

    @Override
    protected int getColumnCount() {
        return 2;
    }

    @Override
    protected int getMinColumnWidth() {
        return 120;
    }

    @Override
    protected int getMaxColumnWidth() {
        return 240;
    }

    @Override
    protected int getColumnSpacing() {
        return 8;
    }

    @Override
    protected float getItemWidth() {
        return 1f;
    }

    @Override
    protected float getItemHeight() {
        return 1f;
    }

    @Override
    protected boolean isAdaptive() {
        return true;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSpacing() {
        return 8f;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter() {
        return new PageAdapter();
    }
}
