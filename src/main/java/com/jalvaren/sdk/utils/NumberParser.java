/*
 * Lenient number reading for VAST fields. Each method trims the text and returns 0 instead of
 * throwing on null or malformed input, so callers cannot tell a real zero from a bad value.
 */
package com.jalvaren.sdk.utils;

/**
 * Reads the numbers of a VAST answer. Missing or malformed text gives 0.
 */
public final class NumberParser {

    private NumberParser() {
    }

    public static int parseInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A VAST offset: "25%" gives 25 when percent is true; otherwise a time "HH:MM:SS[.mmm]" gives
     * milliseconds, e.g. "00:00:05" gives 5000.
     */
    public static int parseOffset(String text, boolean percent) {
        if (text == null) {
            return 0;
        }
        text = text.trim();
        if (percent) {
            // Only a trailing % is dropped, and the rest must be a whole number: "12.5%" gives 0.
            return parseInt(text.endsWith("%") ? text.substring(0, text.length() - 1) : text);
        }
        return parseDuration(text);
    }

    /**
     * A VAST time "HH:MM:SS[.mmm]" in milliseconds: "00:00:15" gives 15000.
     */
    public static int parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        String[] parts = text.trim().split(":");
        // Exactly three parts are needed, so "01:30" gives 0.
        if (parts.length != 3) {
            return 0;
        }
        try {
            // Example: "00:01:02.5" gives 0 + 60 + 2.5 = 62.5 s, rounded to 62500 ms. Only the
            // seconds part may carry a fraction.
            double seconds = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2]);
            return (int) Math.round(seconds * 1000);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float parseScore(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
