/*
 * Places up to four visible children in a square two-by-two grid whose side equals the width the
 * parent allows.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TwoByTwoLayout extends ViewGroup {
    public TwoByTwoLayout(Context context) {
        super(context);
    }

    public TwoByTwoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoByTwoLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
        // Each child is measured at exactly half the width in both directions; a 600 px wide
        // layout gives 300 by 300 cells.
        int cell = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY);
        measureChildren(cell, cell);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        int top = 0;
        int halfW = (r - l) / 2;
        // The cell height uses the half width as well, matching the square size set in onMeasure.
        int halfH = halfW;
        int count = getChildCount();
        int nViewLayedOut = 0;
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // Gone children are skipped and take no cell, so the visible ones fill the grid in
            // order: top-left, top-right, bottom-left, bottom-right. A fifth visible child gets no
            // layout call.
            if (v.getVisibility() == View.GONE)
                continue;

            nViewLayedOut++;
            if (nViewLayedOut == 1) {
                v.layout(left, top, left + halfW, top + halfH);
            } else if (nViewLayedOut == 2) {
                v.layout(left + halfW, top, left + 2 * halfW, top + halfH);
            } else if (nViewLayedOut == 3) {
                v.layout(left, top + halfH, left + halfW, top + 2 * halfH);
            } else if (nViewLayedOut == 4) {
                v.layout(left + halfW, top + halfH, left + 2 * halfW, top + 2 * halfH);
            }
        }
    }

}
