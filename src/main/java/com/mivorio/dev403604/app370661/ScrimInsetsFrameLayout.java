/*
 * Paints a scrim drawable over the system-window inset areas of a frame layout. The constructors
 * read the drawable from attributes. fitSystemWindows stores the insets and allows drawing only
 * when a drawable exists. draw then paints four edge bands over the children.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{

    public interface OnInsetsCallback
    {
    }

    private Rect insets;
    private Drawable scrimDrawable;
    private Rect scrimBounds;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        scrimBounds = new Rect();
        initAttributes(context, attributeset, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeset,
            int i)
    {
        super(context, attributeset, i);
        scrimBounds = new Rect();
        initAttributes(context, attributeset, i);
    }
    private void initAttributes(Context context, AttributeSet attributeset, int definestyleattr) {
        android.content.res.TypedArray tyedarray = context.obtainStyledAttributes(attributeset, R.styleable.ScrimInsetsFrameLayout, definestyleattr, 0);
        if (tyedarray == null)
            return;
        // Reads the first attribute of the styleable; the view is then flagged as drawing nothing
        // of its own until fitSystemWindows sets the flag again.
        scrimDrawable = tyedarray.getDrawable(0);
        tyedarray.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        int i = getWidth();
        int j = getHeight();
        if (insets != null && scrimDrawable != null) {
            int saveCount = canvas.save();
            // Offsets by the scroll position so the bands stay at the visible edges;
            // restoreToCount undoes the offset.
            canvas.translate(getScrollX(), getScrollY());
            // Top and bottom bands span the full width, and the side bands cover only the height
            // between them, so each corner is painted once. For example, a 1080x1920 view with top
            // 63 and bottom 126 gets bands at y 0..63 and 1794..1920.
            scrimBounds.set(0, 0, i, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, j - insets.bottom, i, j);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(0, insets.top, insets.left, j - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            scrimBounds.set(i - insets.right, insets.top, i, j - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect)
    {
        // Copies the rect so later changes to the caller's object cannot alter the stored insets;
        // returning true consumes the insets, so children do not receive them.
        insets = new Rect(rect);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Lets the drawable ask this view to redraw; detaching clears that link.
        if (scrimDrawable != null)
            scrimDrawable.setCallback(this);
        return;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrimDrawable != null)
            scrimDrawable.setCallback(null);
        return;
    }

    public void setOnInsetsCallback(OnInsetsCallback oninsetscallback)
    {
        insetsCallback = oninsetscallback;
    }

}
