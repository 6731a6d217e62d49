package com.galleza.intra.utils;

public final class StringUtils {
    public static boolean isBlank(final CharSequence cs) {
        return PathUtils.isBlank(cs);
    }

    public static boolean isNotBlank(final CharSequence cs) {
        return PathUtils.isNotBlank(cs);
    }

    public static boolean isNullOrWhitespace(final CharSequence cs) {
        return PathUtils.isBlank(cs);
    }

    /**
     * The part after the last separator; "" when the separator is missing or ends the text.
     */
    public static String substringAfterLast(final String str, final String separator) {
        int pos = str.lastIndexOf(separator);
        if (pos < 0 || pos == str.length() - separator.length()) {
            return "";
        }
        return str.substring(pos + separator.length());
    }
}
