/*
 * Provides a LinearLayout panel that docks at the bottom of a RelativeLayout parent and slides in
 * or out vertically. setShown flips the shown flag, applies visibility and layout, and builds one
 * AnimationSet timed by the panelDuration attribute. On a hide, visibility turns GONE only once
 * hideListener sees the slide end.
 */
package com.valvifen.head.sound;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Animation length in milliseconds: 300 unless the panelDuration XML attribute overrides it in
     * the constructor.
     */
    private int duration = 300;
    private boolean shown = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        this.duration = a.getInt(R.styleable.SlidingPanel_panelDuration, duration);
        a.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Shows or hides the panel at the bottom of its parent, sliding it when animate is set
    public final void setShown(boolean show, boolean animate) {
        // A call that asks for the current state does nothing, so no animation restarts.
        if(show == this.shown) {
            return;
        }
        Rect vis = new Rect();
        // getLocalVisibleRect returns false when no part of the panel is on screen, and a hide
        // then skips the slide and goes straight to GONE.
        boolean hadArea = this.getLocalVisibleRect(vis);
        Animation trans = null;
        AnimationSet anim = new AnimationSet(true);
        this.shown = show;
        if(this.shown) {
            // The bottom-alignment rule only takes effect when the parent is a RelativeLayout.
            RelativeLayout.LayoutParams aboveKeyboard = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            aboveKeyboard.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            this.setLayoutParams(aboveKeyboard);
            this.setVisibility(View.VISIBLE);
            if(animate) {
                // Starts one panel height below its resting place and moves up; for a 120 px
                // panel, Y goes from 120 to 0.
                trans = new TranslateAnimation(0f, 0f, this.getHeight(), 0f);
            }
        } else {
            if(animate && hadArea) {
                // The panel stays VISIBLE during the slide so it is still drawn; hideListener sets
                // GONE when the slide ends.
                trans = new TranslateAnimation(0f, 0f, 0f, this.getHeight());
                trans.setAnimationListener(hideListener);
                anim.addAnimation(this.fadeAnimation);
            } else {
                this.setVisibility(View.GONE);
            }
        }
        // Nothing runs when animate is false or when the hide already went straight to GONE.
        if(!animate || trans == null) {
            return;
        }
        anim.addAnimation(trans);
        // Set on the AnimationSet, the duration and shared interpolator apply to the slide and, on
        // hides, to the fade as well.
        anim.setDuration(this.duration);
        anim.setInterpolator(new AccelerateInterpolator(1.0f));
        this.startAnimation(anim);
    }

    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }
        @Override
        public final void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }
        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        /**
         * Written after the superclass state and read back in the same order, so both sides agree
         * on the Parcel layout.
         */
        int savedValue;

        private SavedState(Parcel in) {
            super(in);
            this.savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
