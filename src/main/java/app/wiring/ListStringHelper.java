package app.wiring;

import java.util.List;

/**
 * Small string and list helpers shared by the app and the printer SDK: joining, formatting and
 * trimming the pieces of URLs, SQL clauses and keys.
 */
public final class ListStringHelper {

    private ListStringHelper() {
    }

    /** Joins a REST path and a record id: {@code /rest/X} and {@code 5} give {@code /rest/X/5}. */
    public static String concat(String path, String id) {
        // Nothing is trimmed or escaped: a path ending in "/" gives a double slash.
        return path + "/" + id;
    }

    /**
     * No separator is added: a, b and c are joined exactly as given.
     */
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /**
     * Appends to the caller's builder, so its earlier content leads the result and the builder
     * keeps a and b afterwards.
     */
    public static String concat(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static String appendToString(StringBuilder builder, String a, String b) {
        return concat(builder, a, b);
    }

    public static String inClauseBuilder(StringBuilder builder, String list, String close) {
        return concat(builder, list, close);
    }

    /** Wraps a comma list (or any text) between the opening and closing part of a clause. */
    public static String inList(String open, String list, String close) {
        return concat(open, list, close);
    }

    public static StringBuilder builderOf(String a) {
        return new StringBuilder(a);
    }

    public static StringBuilder builderOf(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder builderOf(String a, String b, String c) {
        return new StringBuilder(a).append(b).append(c);
    }

    /** Formats the template with the arguments and appends it to the builder (the server domain). */
    public static String formatUrl(String format, Object[] args, StringBuilder builder) {
        return builder.append(String.format(format, args)).toString();
    }

    public static String appendFormatted(String format, Object[] args, StringBuilder builder) {
        return formatUrl(format, args, builder);
    }

    /**
     * Prefix first, then the id: 7 and "k" give "k7".
     */
    public static String formatKey(int id, String prefix) {
        return prefix + id;
    }

    /** Drops {@code fromEnd} characters from the end and {@code fromStart} from the start. */
    public static String formatTime(int fromEnd, int fromStart, String text) {
        // Note the argument order, fromEnd first: 1, 2 and "abcdef" give "cde". Throws when the
        // two counts together exceed the length.
        return text.substring(fromStart, text.length() - fromEnd);
    }

    /** Drops {@code fromStart} characters from the start and {@code fromEnd} from the end. */
    public static String trimChars(int fromStart, int fromEnd, String text) {
        // 1, 2 and "abcdef" give "bcd"; same cut as formatTime with the counts swapped.
        return text.substring(fromStart, text.length() - fromEnd);
    }

    /** The element {@code n} places from the end: 1 is the last one. */
    public static Object getFromEnd(List<?> list, int n) {
        // n must be from 1 to size(); 0 or more than size() throws IndexOutOfBoundsException.
        return list.get(list.size() - n);
    }
}
