/*
 * RecyclerView decoration that draws a divider before chosen items in a vertical or horizontal
 * list. getItemOffsets reserves room for each divider plus padding, and onDraw paints the divider
 * at the leading edge of the same items. Both methods skip position 0 and call shouldDivide, so
 * the space reserved and the dividers drawn stay in step. View holders that implement
 * DividerHolder choose for themselves, and every other holder uses defaultDividerVisible.
 */
package com.selbedex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A view holder implements this to switch its own divider on or off.
     */
    public interface DividerHolder {
        boolean isDividerEnabled();
    }

    private Drawable divider;
    private int orientation;
    private boolean defaultDividerVisible;
    private boolean leadingDivider;

    private int dividerPadding;
    private int edgePadding;

    /**
     * The divider is the theme's listDivider drawable. Any orientation other than VERTICAL or
     * HORIZONTAL throws IllegalArgumentException. Both paddings start at R.dimen.material_padding.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        switch (orientation) {
            case LinearLayoutManager.VERTICAL:
            case LinearLayoutManager.HORIZONTAL:
                this.orientation = orientation;
                break;
            default:
                throw new IllegalArgumentException("invalid orientation");
        }

        leadingDivider = true;

        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = dividerPadding;
    }

    /**
     * defaultDividerVisible is never assigned in the shown code, so it holds Java's default of
     * false.
     */
    private boolean shouldDivide(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);

        if (holder instanceof DividerHolder)
            return ((DividerHolder) holder).isDividerEnabled();

        return defaultDividerVisible;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int leadingOffset;
        int trailingOffset;

        // With leadingDivider true, the edge padding goes before position 1 instead of position 0.
        // When itemCount is 2, position 1 takes this branch and gets no trailing padding.
        if (position == (leadingDivider ? 1 : 0)) {
            leadingOffset = edgePadding;
            trailingOffset = 0;
        } else if (position == itemCount - 1) {
            leadingOffset = 0;
            trailingOffset = edgePadding;
        } else {
            leadingOffset = 0;
            trailingOffset = 0;
        }

        int interstitialOffset = leadingOffset + dividerPadding;

        // Worked example, vertical, with dividerPadding and edgePadding of 16 and a divider 1
        // high: position 1 with a divider gets a top offset of 1+16+16=33. A middle item gets
        // 1+0+16=17. The last item gets 17 on top and 16 on the bottom.
        if (position > 0 && shouldDivide(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + interstitialOffset, 0, trailingOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + interstitialOffset, 0, trailingOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(leadingOffset, 0, trailingOffset, 0);
            }
        }
    }

    /**
     * Covers only attached children, so dividers appear only on visible items. Each divider starts
     * at the child's edge minus its margin.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            int dividerHeight = divider.getIntrinsicHeight();

            // Like getItemOffsets, every attached child but the one at position 0 may get a divider.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) == 0 || !shouldDivide(child, parent))
                    continue;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding 0.5f before the int cast rounds a positive translation: 2.6 becomes 3.
                int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);

                divider.setBounds(left, top, right, top + dividerHeight);
                divider.draw(c);
            }
        } else {
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();

            int childCount = parent.getChildCount();
            int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) == 0 || !shouldDivide(child, parent))
                    continue;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The horizontal divider starts at the child's left edge minus its margin, plus
                // the rounded translationX, and spans the parent's height inside its padding.
                int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);

                divider.setBounds(left, top, left + dividerWidth, bottom);
                divider.draw(c);
            }
        }
    }
}
