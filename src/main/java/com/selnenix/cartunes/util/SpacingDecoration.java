/*
 * Gives every list item a zero left inset, a right gap of twice the spacing and a bottom gap equal
 * to the spacing; for a spacing of 8 that is 16 and 8 pixels. The top inset is left untouched.
 */
package com.selnenix.cartunes.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = 0;
        outRect.right = spacing * 2;
        outRect.bottom = spacing;
    }

}
