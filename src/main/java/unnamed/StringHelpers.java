/*
 * Static one-line helpers that start StringBuilders or join strings with concatenation.
 */
package unnamed;

/**
 * String building helpers (colour codes, URLs, labels and log lines).
 */
public class StringHelpers {

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder builderOf(String start) {
        return new StringBuilder(start);
    }

    /**
     * Gives a builder that holds first followed by second, ready for more appends.
     */
    public static StringBuilder builderOfBoth(String first, String second) {
        return new StringBuilder(first).append(second);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * The number is appended in decimal: appendNumber("Image_", 3) gives "Image_3".
     */
    public static String appendNumber(String text, int number) {
        return text + number;
    }

    /**
     * surround("\"", "ssid", "\"") gives "\"ssid\"".
     */
    public static String surround(String before, String text, String after) {
        return before + text + after;
    }

    /**
     * Parts are appended in the order given. With no parts the builder is left unchanged.
     */
    public static void appendAll(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
    }
}
