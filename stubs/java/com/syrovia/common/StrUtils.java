// Stand-in for the Detong printer SDK's string helper (a device SDK, not served): null-safe
// comparisons and cuts.
package com.syrovia.common;

import java.util.Locale;

public class StrUtils {
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String upperCase(String text) {
        return text == null ? null : text.toUpperCase(Locale.US);
    }

    /**
     * The part of text within [start, end), cut to its length; "" when nothing is left.
     */
    public static String substring(String text, int start, int end) {
        if (text == null) {
            return "";
        }
        end = Math.min(end, text.length());
        return start < end ? text.substring(Math.max(0, start), end) : "";
    }
}
