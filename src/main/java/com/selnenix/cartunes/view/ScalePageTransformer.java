package com.selnenix.cartunes.view;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks pages toward minScale as they move away from center, and optionally fades them down to
 * 50% alpha.
 */
public class ScalePageTransformer implements ViewPager.PageTransformer {
    private float minScale;
    private boolean fadeEnabled;

    public ScalePageTransformer() {
        this(0.8f, false);
    }

    public ScalePageTransformer(float minScale, boolean fadeEnabled) {
        this.minScale = minScale;
        this.fadeEnabled = fadeEnabled;
    }

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();
        ViewPager pager = (ViewPager) page.getParent();
        float padding = pager.getPaddingRight();
        // Offsets position by the pager's right padding as a fraction of page width. 60 px on a
        // 300 px page subtracts 0.2.
        position -= padding / pageWidth;

        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setAlpha(1);
        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scale = Math.max(minScale, 1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
            if (fadeEnabled) {
                // Maps scale from [minScale, 1] onto alpha [0.5, 1]. With min 0.8 and scale 0.9,
                // alpha is 0.75. minScale must not be 1.
                float alpha = (scale - minScale) / (1 - minScale);
                alpha = 0.5f + (alpha * 0.5f);
                page.setAlpha(alpha);
            }
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setAlpha(1);
        }
    }
}
