/*
 * A LinearLayout that takes its animation duration from the slideDuration XML attribute and loads
 * a fade animation when it is built. It also carries one int through saved-state parcels, and
 * keeps a listener that hides the panel when an animation ends.
 */
package com.veltedor.ringtonayam;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;

    private boolean animating = false;

    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The slideDuration attribute sets the animation duration; it falls back to 300 when the
        // attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_slideDuration,
                300);
        // The TypedArray is recycled only after every attribute has been read from it.
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int state;

        private SavedState(Parcel in) {
            super(in);
            // The int is read after the superclass state, the same order writeToParcel writes them
            // in, so the parcel fields line up.
            state = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(state);
        }

        /**
         * Android rebuilds SavedState from a Parcel through this public static CREATOR field.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE takes the panel out of layout, so its space is given back to neighbouring
            // views.
            setVisibility(View.GONE);
        }
    };

}
