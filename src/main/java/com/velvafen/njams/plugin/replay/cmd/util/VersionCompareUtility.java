package com.velvafen.njams.plugin.replay.cmd.util;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares two version strings.
 * <p>
 * Use this instead of String.compareTo() for a non-lexicographical comparison that works for version strings. e.g. "1.10".compareTo("1.6").
 *
 */
public class VersionCompareUtility {

    /**
     * Matches the first run of dot-separated digits. Segments after the first are capped at 9
     * digits to fit the 9-digit padding.
     */
    private static final Pattern EXTRACT_PATTERN = Pattern.compile("\\d+(?:\\.\\d{1,9})*");
    private VersionCompareUtility() {
    }

    /**
     * Compares two version strings.
     * <p>
     * e.g. <code>1.4.6 &lt; 1.4.12</code> or <em>1.4.6 = 1.4.6.0</em> or <em>2.4 = 2.4.0.0.0.0.0.0.0.0.0 and 2.4 &lt; 2.4.0.0.0.0.0.0.0.0.1</em>
     *
     * @param str1 a string of ordinal numbers separated by decimal points.
     * @param str2 a string of ordinal numbers separated by decimal points.
     * @return  The result is a negative integer if the version in str1 precedes the one in str2. The result is a positive integer if it follows it. The result is zero if the versions are equal;
     */
    public static int compare(String str1, String str2) {
        // Only the first version-like run is used, so "v1.10-beta" compares as "1.10".
        Matcher m = EXTRACT_PATTERN.matcher(Objects.requireNonNull(str1));
        if (m.find()) {
            str1 = m.group();
        } else {
            throw new IllegalArgumentException("No version number in string: " + str1);
        }
        m = EXTRACT_PATTERN.matcher(Objects.requireNonNull(str2));
        if (m.find()) {
            str2 = m.group();
        } else {
            throw new IllegalArgumentException("No version number in string: " + str2);
        }

        // Both strings are padded to the longer segment count, so "2.4" and "2.4.0" normalize
        // equal.
        int segments = Math.max(str1.split("\\.").length, str2.split("\\.").length);

        // Equal-length zero-padded strings compare numerically: "1.6" becomes 000000001000000006,
        // which is less than 000000001000000010 for "1.10".
        return normalize(str1, segments).compareTo(normalize(str2, segments));
    }

    /**
     * Fills str with zeros up to the given segments.
     * <p>
     * Each segment will be padded with zeros at the front to 9 digits and missing segments up to the defined segment count are filled with zeros.
     *
     * @param str      the dot separated string
     * @param segments how much segments will be returned
     * @return          a string contains all segments with leading zeros
     */
    private static String normalize(String str, int segments) {
        StringBuilder sb = new StringBuilder();

        String[] split = str.split("\\.");

        for (int i = 0; i < segments; i++) {
            // Parsing drops leading zeros, so "07" and "7" normalize to the same segment.
            int segment = split.length > i ? Integer.parseInt(split[i]) : 0;
            sb.append(String.format("%09d", segment));
        }
        return sb.toString();
    }
}
