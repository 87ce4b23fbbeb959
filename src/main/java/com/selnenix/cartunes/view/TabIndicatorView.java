/*
 * Paints the underline beneath a row of tab titles, one title per child view. A pager calls
 * setScrollOffset with the current page and the fraction scrolled toward the next page. onDraw
 * then slides the underline's edges and blends its color between those two titles. Colors come
 * from the custom colorizer when one is set, or else from a repeating color list, and setting
 * either one replaces the other. A full-width bottom border rectangle is drawn as well;
 * bottomBorderThickness is computed as zero, so that rectangle has no height.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabIndicatorView extends LinearLayout {
    private final int bottomBorderThickness;
    private final Paint borderPaint;
    private final Paint selectedIndicatorPaint;
    private final SimpleTabColorizer defaultColorizer;
    private final int selectedIndicatorThickness;
    private final int dividerColor;
    private int selectedPosition;
    private float positionOffset;
    private SlidingTabLayout.TabColorizer customColorizer;

    TabIndicatorView(Context context) {
        this(context, null);
    }

    TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A LinearLayout skips onDraw by default; without this call the indicator would never be
        // painted.
        setWillNotDraw(false);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        // The border color is the theme's foreground color with its alpha replaced by 0x26.
        dividerColor = withAlpha(outValue.data, (byte) 0x26);

        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.setColors(new int[]{0xFF33b5e5});

        bottomBorderThickness = (int) (0 * density);
        borderPaint = new Paint();
        borderPaint.setColor(dividerColor);

        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }

    void setCustomColorizer(SlidingTabLayout.TabColorizer customColorizer) {
        this.customColorizer = customColorizer;
        invalidate();
    }

    void setIndicatorColors(int... colors) {
        this.customColorizer = null;
        defaultColorizer.setColors(colors);
        invalidate();
    }

    void setScrollOffset(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Blending happens only when a next tab exists, which keeps getChildAt within range.
            // Example: offset 0.25 with left edges 0 and 200 gives 0.25*200 + 0.75*0 = 50.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // blendColors weights its first argument by the ratio, so nextColor takes over
                    // as the offset nears 1.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height,
                borderPaint);
    }

    /**
     * Keeps the red, green and blue channels and puts in the given alpha.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Mixes each channel linearly, and the result is fully opaque. Example: red values 200 and 100
     * at ratio 0.25 give 200*0.25 + 100*0.75 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colors repeat by position modulo the list length; with two colors, tab 3 uses
            // colors[1].
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }

    }
}
