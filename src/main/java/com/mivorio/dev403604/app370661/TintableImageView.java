/*
 * Gives an ImageView a tint color state list, taken from the tint XML attribute at inflation or
 * set through setTintList, and applies it as a color filter. The color is picked for the current
 * drawable state. When a stateful list is in use it is picked again on every state change, so
 * looks such as pressed or focused follow the view.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    /**
     * Null means no tint, and applyTint then does nothing.
     */
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        // No attribute set is read here, so the view starts untinted.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // When no entry in the list matches the current drawable state, the color falls back
            // to 0.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A null context skips loading. A missing resource is caught below, which leaves the view
        // untinted.
        if(context == null) {
            return;
        }
        try {
            TintTypedArray ta = TintTypedArray.obtainStyledAttributes(
                    context,
                    attrs,
                    R.styleable.TintableImageView,
                    defStyleAttr,
                    0);
            // The tint may be a color resource or an inline color. A resource id is loaded
            // through AppCompatResources; otherwise the raw value is read. Recycling happens
            // before the tint is applied.
            int tintResId = ta.getResourceId(R.styleable.TintableImageView_tint, 0);
            if (tintResId != 0) {
                tintList = AppCompatResources.getColorStateList(context, tintResId);
            } else {
                tintList = ta.getColorStateList(R.styleable.TintableImageView_tint);
            }
            ta.recycle();
            applyTint();
        } catch (Resources.NotFoundException ignored) {
        }
    }

    public static void setTintColor(TintableImageView view, int color) {
        // Wraps one color in a state list that returns it for every state, always with SRC_IN.
        view.setTintList(ColorStateList.valueOf(color), PorterDuff.Mode.SRC_IN);
    }

    public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;

        // A null tint clears any filter. Otherwise the color is applied at once and invalidate
        // forces a redraw.
        if (tint != null) {
            int color = tint.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A single-color list yields the same color in every state, so only stateful lists are
        // reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
