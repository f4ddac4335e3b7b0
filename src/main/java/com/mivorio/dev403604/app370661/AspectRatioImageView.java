/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio, either by
 * deriving one side from the other or by fitting both sides within limits. The constructor reads
 * the mode flags, an optional ancestor id and two ratios from XML attributes once. onMeasure takes
 * the spec sizes minus padding as limits and may tighten them by a fraction of a named ancestor's
 * size. It then picks a branch by the flags and hands exact specs to ImageView's own measuring.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Both flags come from the one aspectMode value. With the default 0 neither flag is set, and
     * the view measures as a plain ImageView.
     */
    private final boolean widthRatioEnabled;
    private final boolean heightRatioEnabled;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attr) {
        this(context, attr, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);

        final TypedArray styledAttrs = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode holds flags: 1 sizes height from width, 2 sizes width from height, 3 fits
        // within both.
        widthRatioEnabled = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        heightRatioEnabled = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        ratioParentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
        // Both ratios default to 1.0. The ancestor lookup runs only when ratioParentId is not -1
        // and at least one ratio differs from 1.0.
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // The walk climbs getParent() until it finds a View with the given id. If no ancestor
        // matches, the limits stay as the specs gave them.
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent testParent = getParent();
            while (testParent instanceof View) {
                final View parent = (View) testParent;
                if (parent.getId() == ratioParentId) {
                    final ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    if (parentParams != null) {
                        // A positive layout width is an explicit pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead. That width can be 0 before the ancestor's first pass, which
                        // gives a non-positive limit that the checks below ignore.
                        double refWidth = parentParams.width > 0 ? parentParams.width : parent.getMeasuredWidth();
                        double computedWidthLimit = (refWidth * widthRatio) - paddingWidth;
                        double refHeight = parentParams.height > 0 ? parentParams.height : parent.getMeasuredHeight();
                        double computedHeightLimit = (refHeight * heightRatio) - paddingHeight;
                        // A limit can only shrink the maximum. Example: an ancestor width of 1000,
                        // widthRatio 0.5 and padding 20 give a limit of 480, so a 700 spec
                        // (maxWidth 680) drops to 480.
                        if (computedWidthLimit > 0 && maxWidth > computedWidthLimit) {
                            maxWidth = computedWidthLimit;
                        }
                        if (computedHeightLimit > 0 && maxHeight > computedHeightLimit) {
                            maxHeight = computedHeightLimit;
                        }
                    }
                    break;
                } else {
                    testParent = parent.getParent();
                }
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (widthRatioEnabled && heightRatioEnabled) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to normal
                // measuring.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // The smaller scale wins so both sides fit. Example: maxWidth 480, maxHeight
                    // 900 and a 200x100 drawable give scales of 2.4 and 9; with 2.4 the result is
                    // 480x240 before padding. Adding 0.5 before the int cast rounds to nearest,
                    // and Math.abs keeps the scale non-negative when padding exceeds the spec
                    // size.
                    double deltaW = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                    final int height = (int) (deltaW * drawableHeight + 0.5) + paddingHeight;
                    final int width = (int) (deltaW * drawableWidth + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthRatioEnabled) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    final double drawableHeight = drawable.getIntrinsicHeight();
                    // Height follows width: maxWidth 480 with a 200x100 drawable gives 240 plus
                    // padding. The width spec is passed on unchanged, so an ancestor limit affects
                    // only this derived height.
                    final double deltaW = (maxWidth * drawableHeight) / drawableWidth;
                    final int newAdjustedHeight = (int) (deltaW + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newAdjustedHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightRatioEnabled) {
                final double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    final double drawableWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width case: maxHeight 300 with a 200x100 drawable gives a
                    // width of 600 plus padding. That width is forced exactly, while the height
                    // spec is kept.
                    final double deltaH = (maxHeight * drawableWidth) / drawableHeight;
                    final int newAdjustedWidth = (int) (deltaH + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newAdjustedWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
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
