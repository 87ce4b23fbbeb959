package com.selnenix.cartunes.controls;

/**
 * Utility for converting (x, y) pairs to angle values [0-360].
 */
public class AngleUtil {
	public static double angleBetween(int startx, int starty, int endx, int endy) {
		// Screen y grows downward; negating it makes 90 degrees point up.
		double angle = Math.toDegrees(Math.atan2((endy - starty) * -1, endx - startx));
		// normalize [0, 360]
		if (angle < 0) angle += 360;
		return angle;
	}
}
