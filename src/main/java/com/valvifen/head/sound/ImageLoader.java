package com.valvifen.head.sound;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads the bundled photos into image views through Glide.
 */
public class ImageLoader {
    private static ImageLoader instance;

    private final Context context;

    private ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * The application context is kept, so the single instance never holds an activity.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Loads the photo at the given path, relative to the assets root, into the view.
     */
    public void load(String assetPath, ImageView imageView) {
        Glide.with(context).load(Uri.parse("file:///android_asset/" + assetPath)).into(imageView);
    }
}
