/*
 * FrameLayout that paints a scrim drawable over the system window insets. fitSystemWindows stores
 * the insets and turns drawing on. draw then paints four strips, top, bottom, left and right, over
 * the children. The attach and detach hooks connect the drawable's callback to this view and
 * disconnect it again.
 */
package com.selbedex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the drawable at index 0 of the styleable. Drawing stays off until fitSystemWindows
     * delivers insets, so draw is normally skipped until then.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null)
            return;

        scrim = a.getDrawable(0);
        a.recycle();

        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        // Worked example: a 1080x1920 view with a top inset of 72 and a bottom inset of 144 gets
        // strips at (0,0,1080,72) and (0,1776,1080,1920). Zero left and right insets give strips
        // of zero width.
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Offsetting by the scroll position keeps the strips fixed to the view's edges while
            // its content scrolls.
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
        // A new Rect is made from the given one so that the stored insets are this view's own.
        // Returning true reports the insets as consumed. Drawing is enabled only when a scrim
        // exists.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // With the callback set, the drawable can invalidate this view. Clearing it on detach
        // releases the reference.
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
