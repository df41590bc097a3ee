/*
 * An ImageView that applies a ColorStateList tint as a colour filter. Both constructors read the
 * tint attribute and apply it straight away. setTint replaces the tint and the blend mode at
 * runtime, and a null tint clears the filter. drawableStateChanged reapplies the tint whenever the
 * view's state changes and the list is stateful, so pressed or focused colours follow the view.
 */
package com.veltedor.ringtonayam;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * With SRC_IN the drawable's alpha is kept and its colour is replaced by the tint. XML loading
     * never changes the mode; only setTint does.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        // When no state in the list matches, the default of 0 gives a fully transparent colour.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void loadTintAttributes(Context context, AttributeSet set, int defStyleAttr) {
        try {
            // A null context skips tinting, and the view stays untinted.
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, set, R.styleable.TintableImageView, defStyleAttr, 0);
                // The tint may be a colour resource reference or an inline colour. References
                // go through AppCompatResources so colour selector resources resolve. Otherwise
                // the inline value is read.
                int src = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (src != 0) {
                    tintList = AppCompatResources.getColorStateList(context, src);
                } else
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                a.recycle();
                applyTint();
            }
        } catch(Resources.NotFoundException ex) {
            // A missing tint resource leaves the view untinted
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;
        if (tint != null) {
            // The colour is picked for the current drawable state, then invalidate forces a redraw
            // with the new filter.
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else
            super.clearColorFilter();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one colour for every state, so it needs no reapplying here. A
        // list with separate pressed and normal colours does.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
