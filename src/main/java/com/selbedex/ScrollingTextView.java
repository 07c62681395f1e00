/*
 * TextView that always reports itself as focused and passes focus changes to TextView only when
 * they gain focus. Because TextView runs a marquee only while the view is focused or selected,
 * this lets marquee scrolling run and keep running without real focus.
 */
package com.selbedex;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Always returning true makes TextView treat this view as focused whether or not it holds
     * focus.
     */
    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Losing focus is swallowed, so TextView never sees the view become unfocused.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused)
    {
        // Losing window focus is swallowed as well, for the same reason.
        if (focused)
            super.onWindowFocusChanged(focused);
    }

}
