/*
 * Builds Android color filters that recolor icons, and averages a bitmap's pixels into one opaque
 * color. createFilter either multiplies icons by the new color or, when the icon set reports
 * chrome, turns the HSV difference between the old and new colors into hue, brightness and
 * saturation amounts. Those amounts and the caller's contrast go to the add methods, which all
 * append to one ColorMatrix. Each add method clamps its amount, does nothing for zero, and
 * post-concatenates its matrix, so later steps act on the output of earlier ones.
 */
package com.selnenix.cartunes.colorfilter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.selnenix.cartunes.CarTunesApp;

/**
 * Builds color filters that recolor icons, plus related color helpers.
 */
public class ColorFilterGenerator {

    /**
     * Rotates hue around the gray axis using luminance weights 0.213/0.715/0.072, which sum to 1.
     * The cos and sin terms cancel across each row, so every row sums to 1 and a gray such as
     * (128,128,128) comes out unchanged at any angle.
     */
    public static void addHue(ColorMatrix cm, float value) {
        // Hue is a rotation in degrees, clamped to [-360, 360] and converted to radians.
        value = clampAbs(value, 360f) / 180f * (float)Math.PI;
        // An amount of 360 or -360 gives cos 1 and sin 0, which also produces the identity matrix.
        if (value != 0f) {
            float cosVal = (float)Math.cos(value);
            float sinVal = (float)Math.sin(value);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            float[] mat = new float[] {
                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), 
                    lumG + cosVal * (-lumG) + sinVal * (-lumG), 
                    lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 
                    0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (0.143f), 
                    lumG + cosVal * (1 - lumG) + sinVal * (0.140f), 
                    lumB + cosVal * (-lumB) + sinVal * (-0.283f), 
                    0, 0,
                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), 
                    lumG + cosVal * (-lumG) + sinVal * (lumG), 
                    lumB + cosVal * (1 - lumB) + sinVal * (lumB), 
                    0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1 };
            cm.postConcat(new ColorMatrix(mat));
        }
    }
    
    /**
     * Shifts red, green and blue by the same offset on the 0-255 scale and leaves alpha alone; for
     * example 20 adds 20 to every channel.
     */
    public static void addBrightness(ColorMatrix cm, float value) {
        value = clampAbs(value, 100f);
        if (value != 0f) {
            float[] mat = new float[] {
                    1, 0, 0, 0, value, 
                    0, 1, 0, 0, value, 
                    0, 0, 1, 0, value, 
                    0, 0, 0, 1, 0, 
                    0, 0, 0, 0, 1 };
            cm.postConcat(new ColorMatrix(mat));
        }
    }
    
    /**
     * Positive contrast amounts 0 to 100 index this table, so it must hold 101 entries. The gain
     * applied ends up as the entry plus one: 0 gives 1 (no change), 50 gives 2 and 100 gives 11.
     */
    private static double[] contrastCurve = new double[] {
            0,      .01,    .02,    .04,    .05,    .06,    .07,    .08,    .1,     .11,    // 0-9
            .12,    .14,    .15,    .16,    .17,    .18,    .20,    .21,    .22,    .24,    // 10-19
            .25,    .27,    .28,    .30,    .32,    .34,    .36,    .38,    .40,    .42,    // 20-29
            .44,    .46,    .48,    .50,    .53,    .56,    .59,    .62,    .65,    .68,    // 30-39
            .71,    .74,    .77,    .80,    .83,    .86,    .89,    .92,    .95,    .98,    // 40-49
            1.00,   1.06,   1.12,   1.18,   1.24,   1.30,   1.36,   1.42,   1.48,   1.54,   // 50-59
            1.60,   1.66,   1.72,   1.78,   1.84,   1.90,   1.96,   2.00,   2.12,   2.25,   // 60-69
            2.37,   2.50,   2.62,   2.75,   2.87,   3.00,   3.2,    3.4,    3.6,    3.8,    // 70-79
            4.0,    4.3,    4.7,    4.9,    5.0,    5.5,    6.0,    6.5,    6.8,    7.0,    // 80-89
            7.3,    7.5,    7.8,    8.0,    8.4,    8.7,    9.0,    9.4,    9.6,    9.8,    // 90-99
            10.0                                                                            // 100
    };
    
    /**
     * Multiplies R, G and B by one gain and adds one offset to each. The amount is clamped to
     * [-100, 100].
     */
    public static void addContrast(ColorMatrix cm, int value) {
        value = (int)clampAbs(value, 100f);
        if (value != 0) {
            float multiple;
            if (value < 0) {
                // Negative amounts shrink the gain linearly: -50 gives multiple 63.5, so gain 0.5
                // and offset 0.5*(127-63.5)=31.75. -100 gives gain 0 and a constant 63.5 in every
                // channel.
                multiple = value / 100f * 127 + 127;
            }
            else {
                float fraction = value % 1;
                if (fraction == 0f) {
                    multiple = (float)contrastCurve[value];
                }
                else {
                    // Linear interpolation between the sample values
                    float floor = (float)contrastCurve[(value << 0)];
                    floor *= (1 - fraction);
                    float ceiling = (float)contrastCurve[(value << 0) + 1];
                    ceiling *= fraction;
                    multiple = floor + ceiling;
                }
                // Continuing the example of 50: the curve gives 1.00, multiple becomes 254, the
                // gain is 254/127=2 and the offset is 0.5*(127-254)=-63.5.
                multiple = multiple * 127 + 127; // now centered around 127
            }
            final float fmult = multiple / 127;
            final float vMult = 0.5f * (127 - multiple);
            float[] mat = new float[] {
                    fmult, 0, 0, 0, vMult, 
                    0, fmult, 0, 0, vMult, 
                    0, 0, fmult, 0, vMult, 
                    0, 0, 0, 1, 0, 
                    0, 0, 0, 0, 1 };
            cm.postConcat(new ColorMatrix(mat));
        }
    }

    /**
     * Blends each pixel toward its gray value, weighted 0.3086/0.6094/0.0820. A mult of 1 leaves
     * it unchanged, 0 makes it fully gray, and above 1 pushes colors away from gray.
     */
    public static void addSaturation(ColorMatrix cm, float value) {
        value = clampAbs(value, 100f);
        if (value != 0f) {
            // Positive amounts count three times as much as negative ones: 50 gives mult 2.5, 100
            // gives 4, -50 gives 0.5 and -100 gives 0, full grayscale.
            float mult = 1f + ((value > 0) ? 3 * value / 100 : value / 100);
            float lumR = 0.3086f;
            float lumG = 0.6094f;
            float lumB = 0.0820f;
            float[] mat = new float[] {
                    lumR * (1 - mult) + mult, lumG * (1 - mult), lumB * (1 - mult), 0, 0, 
                    lumR * (1 - mult), lumG * (1 - mult) + mult, lumB * (1 - mult), 0, 0, 
                    lumR * (1 - mult), lumG * (1 - mult), lumB * (1 - mult) + mult, 0, 0, 
                    0, 0, 0, 1, 0, 
                    0, 0, 0, 0, 1 };
            cm.postConcat(new ColorMatrix(mat));
        }
    }
    
    /**
     * For example, clampAbs(150, 100) is 100 and clampAbs(-150, 100) is -100.
     */
    protected static float clampAbs(float value, float max) {
        return Math.min(max, Math.max(-max, value));
    }
    
    public static ColorFilter createFilter(IconCache.IconSet iconSet, int oldColor, int newColor,
            int contrast) {
        ColorFilter cf;
        
        if (iconSet==null || !iconSet.isChrome()) {
            // Multiply the icons by new color.
            cf = new PorterDuffColorFilter(newColor, PorterDuff.Mode.MULTIPLY);
        }
        else {
            // Adjust the icons based on old color/new color's HSV difference.
            final float[] oldColorHsv = toHsv(oldColor);
            final float[] primaryHsv = toHsv(newColor);
        
            // Hues lie in [0, 360), so the truncated difference ranges from -359 to 359; old hue
            // 200 and new hue 30 give -170.
            final int hueDiff = (int)(primaryHsv[0] - oldColorHsv[0]);
            final float saturationDiff = percentDiff(primaryHsv[1], oldColorHsv[1]);
            final float brightnessDiff = percentDiff(primaryHsv[2], oldColorHsv[2]);
            
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, 
                    "ColorFilterGenerator.adjustColor(rgb=%05X, rgb=%05X): oldColor is (h=%d, s=%f, v=%f), newColor is (h=%d, s=%f, v=%f)",
                    oldColor, newColor,
                    (int)oldColorHsv[0], oldColorHsv[1], oldColorHsv[2],
                    (int)primaryHsv[0], primaryHsv[1], primaryHsv[2]);
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, 
                    "ColorFilterGenerator.adjustColor(): hueDiff=%d, saturationDiff=%f, brightnessDiff=%f",
                    hueDiff, saturationDiff, brightnessDiff);
            
            final ColorMatrix matrix = new ColorMatrix();
            // Hue is skipped when saturationDiff is -99 or lower. At that level the saturation
            // step's mult is 0.01 or less, leaving nearly gray pixels.
            if (saturationDiff > -99 && hueDiff != 0) addHue(matrix, hueDiff);
            if (contrast != 0) addContrast(matrix, contrast);
            // The brightness percentage becomes a channel offset directly: a new value half of the
            // old one gives -50, which darkens every channel by 50.
            if (brightnessDiff != 0) addBrightness(matrix, brightnessDiff);
            if (saturationDiff != 0) addSaturation(matrix, saturationDiff);
            
            cf = new ColorMatrixColorFilter(matrix);
        }
        return cf;
    }
    
    // Relative difference of two values in [0, 1], as a percentage in [-100, 100].
    static float percentDiff(float lv, float rv) {
        // When lv exceeds rv, the rise is scaled by the room above rv, so lv 0.75 and rv 0.5 give
        // 50. Otherwise lv/rv maps onto -100..0, so lv 0.25 and rv 0.5 give -50, and equal values
        // give 0. If rv is 0 and lv is also 0, neither branch runs and the result is 0. lv > rv
        // implies rv < 1, so the first division never divides by zero.
        float v = 0f;
        if (lv > rv)
            v = lerp(0, 100, (lv - rv) / (1 - rv));
        else if (rv != 0)
            v = lerp(-100, 0, lv / rv);
        return v;
    }
    
    static float lerp(float start, float end, float percent) {
        return ((end - start) * percent + start);
    }
    
    public static float[] toHsv(int rgb) {
        float hsv[] = new float[3];
        Color.RGBToHSV(Color.red(rgb), Color.green(rgb), Color.blue(rgb), hsv);
        return hsv; // hue in [0, 360), saturation and value in [0, 1]
    }
    
    /**
     * Pixels equal to 0 (fully transparent black) are dropped from both the sums and the count, so
     * empty margins do not pull the average toward black. The alpha of the counted pixels is
     * ignored.
     */
    private static int[] averageRgb(Bitmap bitmap) {
        // Fetch the actual pixels to average them.
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int pixelCount = width * height;
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Average all the color values.
        int totalRed = 0, totalGreen = 0, totalBlue = 0;
        for (int i=0; i<pixels.length; i++) {
            int pixel = pixels[i];
            if (pixel != 0) {
                totalRed += Color.red(pixel);
                totalGreen += Color.green(pixel);
                totalBlue += Color.blue(pixel);
            }
            else {
                pixelCount--;
            }
        }
        // Integer division truncates each channel; a fully transparent icon averages to black.
        pixelCount = Math.max(pixelCount, 1);
        return new int[] {
                totalRed / pixelCount,
                totalGreen / pixelCount,
                totalBlue / pixelCount
        };        
    }
    
    public static int averageColor(Bitmap bitmap) {
        int[] rgb = averageRgb(bitmap);
        return Color.argb(0xFF, rgb[0], rgb[1], rgb[2]);
    }
}
