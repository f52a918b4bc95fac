package com.valvifen.head.sound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Screen size and theme colour helpers.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A screen at least 600dp wide on its shorter side.
     */
    public static boolean isTablet(Context context) {
        // The smallest width does not change with rotation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // Width in the current orientation, in pixels, so it changes on rotation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The colour a theme attribute holds.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Follows references to the final value; data is a colour only if the attribute holds one.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The resource a theme attribute refers to, or 0.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Does not follow references, so data is the referenced resource id.
        context.getTheme().resolveAttribute(attr, value, false);
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * Black on light colours, white on dark ones.
     */
    public static int getContrastColor(int color) {
        // Weights 0.299, 0.587, 0.114. Example: yellow (255, 255, 0) gives 0.886, so black; pure
        // red gives 0.299, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colorPrimary of a theme or style.
     */
    public static int getThemeColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
        // 0 when the style has no colorPrimary.
        int color = a.getColor(0, 0);
        // The TypedArray must be recycled once read.
        a.recycle();
        return color;
    }

    /**
     * The colour halfway between a colour and the theme colour behind it.
     */
    public static int getMutedColor(int themeColor, int color) {
        // Integer halves. Example: 255 and 0 give 127.
        return Color.rgb((Color.red(themeColor) + Color.red(color)) / 2,
                (Color.green(themeColor) + Color.green(color)) / 2,
                (Color.blue(themeColor) + Color.blue(color)) / 2);
    }
}
