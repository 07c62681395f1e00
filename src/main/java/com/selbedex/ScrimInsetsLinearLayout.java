/*
 * LinearLayout that paints a scrim drawable over the system window insets. fitSystemWindows stores
 * the insets and turns drawing on, and draw paints four strips over the children. The scrim comes
 * from index 0 of the ScrimInsetsFrameLayout styleable, so both layouts are configured with the
 * same attributes.
 */
package com.selbedex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null)
            return;

        scrim = a.getDrawable(0);
        a.recycle();

        // Keeps drawing off until insets arrive. fitSystemWindows turns it back on only when a
        // scrim was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // The side strips run from insets.top to height - insets.bottom, so they never overlap the
        // top and bottom strips. For example, with top 72, bottom 144 and height 1920, they cover
        // y from 72 to 1776.
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Translating by the scroll offset keeps the strips pinned to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Stores a copy of the insets and returns true, which marks them as consumed. The redraw
        // is posted for the next animation frame.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Attaching the callback lets the drawable ask for invalidation. onDetachedFromWindow
        // clears it again.
        if (scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback
    {
    }
}
