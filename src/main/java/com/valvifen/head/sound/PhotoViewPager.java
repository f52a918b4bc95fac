package com.valvifen.head.sound;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the photo gallery.
 */
public class PhotoViewPager extends ViewPager {
    /**
     * State waiting to be applied to the pager; the gallery drops it once a page is selected.
     */
    Parcelable pendingState;

    /**
     * For pagers built in code.
     */
    public PhotoViewPager(Context context) {
        super(context);
    }

    /**
     * Used when the pager is inflated from a layout file.
     */
    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
