package com.selnenix.cartunes.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Fades a page out as it moves one page width away from the centre.
 */
public class FadePageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
