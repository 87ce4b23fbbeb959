package com.selnenix.cartunes.util;

import java.util.Arrays;

public class StringUtils {
    /**
     * Trims the provided string or returns empty string if null.
     */
    public static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Returns the edit distance if it is at most threshold, otherwise -1. Only a band of
     * 2*threshold+1 cells around the diagonal is computed, so the cost is bounded by the threshold
     * rather than by the full table.
     */
    public static int boundedLevenshtein(CharSequence lhs, CharSequence rhs, int threshold) {
        if (lhs == null || rhs == null) {
            throw new IllegalArgumentException("String must not be null");
        }
        if (threshold < 0) {
            throw new IllegalArgumentException("Threshold must not be negative");
        }

        int n = lhs.length();
        int m = rhs.length();

        // With one side empty, the distance is the other side's length. For example, "" vs "abc"
        // gives 3, or -1 when threshold is 2.
        if (n == 0) {
            return m <= threshold ? m : -1;
        }
        else if (m == 0) {
            return n <= threshold ? n : -1;
        }

        // Swap so that lhs is the shorter string; both rows are sized by its length.
        if (n > m) {
            CharSequence tmp = lhs;
            lhs = rhs;
            rhs = tmp;
            n = m;
            m = tmp.length();
        }

        int[] p = new int[n + 1];
        int[] d = new int[n + 1];

        // Exclusive upper bound of the initialised part of the first row
        final int end = Math.min(n, threshold) + 1, limit = p.length;

        for (int k = 0; k < end; k++) {
            p[k] = k;
        }

        // Cells outside the band are marked unreachable with Integer.MAX_VALUE.
        Arrays.fill(p, end, limit, Integer.MAX_VALUE);
        Arrays.fill(d, Integer.MAX_VALUE);

        int i, j, from, to;

        for (i = 1; i <= m; i++) {
            final char rhsJ = rhs.charAt(i - 1);

            d[0] = i;

            from = Math.max(1, i - threshold);
            to = (int) Math.min(n, (long) i + threshold);

            // No cell to work with
            if (from > to) {
                return -1;
            }

            // Reset the cell just left of the band so that a value left from two rows back is not
            // read as the left neighbour.
            if (from > 1) {
                d[from - 1] = Integer.MAX_VALUE;
            }

            for (j = from; j <= to; j++) {
                if (lhs.charAt(j - 1) == rhsJ) {
                    d[j] = p[j - 1];

                } else {
                    d[j] = 1 + Math.min(
                            Math.min(d[j - 1], // Cell to the left
                            p[j]),             // Cell to the top
                            p[j - 1]           // Cell diagonally up and to the left
                    );
                }
            }

            // Swap the rows
            int[] swapD = p;
            p = d;
            d = swapD;
        }

        int result = p[n];

        if (result <= threshold) {
            return result;
        }

        // We are over the threshold
        return -1;
    }

    /**
     * Lower-cases, strips leading "the ", "an " and "a " (checked in that order, each once),
     * strips a trailing ", the"/", an"/", a", then drops all non-word characters including spaces.
     * For example, "The Pink Floyd!" becomes "pinkfloyd".
     */
    public static String normalizeTitle(String title) {
        if (title == null) {
            return "";
        }

        String normal = title.trim().toLowerCase();

        // Remove leading articles
        if (normal.startsWith("the ")) {
            normal = normal.substring(4);
        }
        if (normal.startsWith("an ")) {
            normal = normal.substring(3);
        }
        if (normal.startsWith("a ")) {
            normal = normal.substring(2);
        }

        // Remove "x, the" and "x, a" and "x, an"
        if (normal.endsWith(", the") || normal.endsWith(",the") ||
                normal.endsWith(", an") || normal.endsWith(",an") ||
                normal.endsWith(", a") || normal.endsWith(",a")) {
            // Cut at the last comma, so "hits, the" becomes "hits".
            normal = normal.substring(0, normal.lastIndexOf(','));
        }

        // Remove special characters
        normal = normal.replaceAll("[\\W]","");
        normal = normal.trim();

        return normal;
    }

}
