/*
 * Sizes an ImageView to its drawable's aspect ratio. The constructor reads a match mask, an
 * optional ancestor id and two ratios from XML. onMeasure turns the space the measure specs offer,
 * less padding, into a maximum content box, and may shrink that box to a fraction of the named
 * ancestor's size. It then derives an exact width, height or both from the drawable's intrinsic
 * size. With no drawable, no match flag, or a non-positive intrinsic dimension, measuring falls
 * back to plain ImageView behavior.
 */
package com.valvifen.head.sound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The match attribute is a bit mask: 0x01 matches width and 0x02 matches height. With both
        // bits set, the image fits inside both limits.
        matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x01) == 0x01;
        matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x02) == 0x02;
        // NO_ID means no ancestor cap. Both ratios default to 1.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The spec mode is not checked, so the spec size serves as a limit even for UNSPECIFIED
        // specs.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // The ancestor is consulted only when an id is set and at least one ratio differs from 1;
        // with both ratios at 1 the id has no effect.
        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent viewParent = getParent();
            // Walks up the parents until one has parentViewId; if none matches, the loop ends at a
            // null parent and the limits stay unchanged.
            while (viewParent != null) {
                View topView = (View) viewParent;
                if (topView.getId() == parentViewId) {
                    ViewGroup.LayoutParams layoutParams = topView.getLayoutParams();
                    if (layoutParams != null) {
                        // An explicit positive layout size wins over the measured size, because
                        // MATCH_PARENT and WRAP_CONTENT are negative. Example: ancestor width 400,
                        // widthRatio 0.5 and padding 20 give 400 * 0.5 - 20 = 180.
                        double topWidth = (layoutParams.width > 0 ? layoutParams.width : topView.getMeasuredWidth()) * widthRatio - paddingWidth;
                        double topHeight = (layoutParams.height > 0 ? layoutParams.height : topView.getMeasuredHeight()) * heightRatio - paddingHeight;
                        // The ancestor can only tighten a limit, and a non-positive result, such
                        // as one from an ancestor measured at 0, is ignored.
                        if (topWidth > 0 && maxWidth > topWidth) maxWidth = topWidth;
                        if (topHeight > 0 && maxHeight > topHeight) maxHeight = topHeight;
                    }
                    break;
                } else {
                    viewParent = topView.getParent();
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // The smaller scale keeps the image inside both limits. Example: limits
                    // 300x200 and a 100x50 drawable give factor min(3, 4) = 3, so content is
                    // 300x150 before padding is added back. Adding 0.5 before the int cast rounds
                    // to the nearest pixel.
                    double factor = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(width * factor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(height * factor + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    double drawableHeight = drawable.getIntrinsicHeight();
                    // Width keeps the caller's spec while height is derived from maxWidth, so an
                    // ancestor cap affects only the height here. Example: maxWidth 300 with a
                    // 200x100 drawable gives 300 * 100 / 200 = 150, plus vertical padding.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(maxWidth * drawableHeight / drawableWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    double drawableWidth = drawable.getIntrinsicWidth();
                    // Height keeps its spec and width is derived. Example: maxHeight 120 with a
                    // 160x80 drawable gives 120 * 160 / 80 = 240, plus horizontal padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(maxHeight * drawableWidth / drawableHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
