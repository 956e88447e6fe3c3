package com.dortevo.sharedutils.helpers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Null-safe string, number and data helpers. Settings keep their values as one string of parts
 * joined by DATA_DELIM; a part that is itself a small object joins its fields by OBJ_DELIM. An unset
 * value is stored as the literal "null".
 */
public final class Helpers {
    private static final String DATA_DELIM = "%OB%";
    private static final String OBJ_DELIM = "%OBJ%";
    private static final String NULL = "null";

    private Helpers() {
    }

    public static boolean equals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean equalsAny(Object obj, Object[] objs) {
        if (objs != null) {
            for (Object item : objs) {
                if (equals(obj, item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether all the bits of flag are set in flags.
     */
    public static boolean check(int flags, int flag) {
        return (flags & flag) == flag;
    }

    public static String toString(CharSequence text) {
        return text != null ? text.toString() : null;
    }

    public static boolean allNulls(Object... items) {
        for (Object item : items) {
            if (item != null) {
                return false;
            }
        }
        return true;
    }

    @SafeVarargs
    public static <T> T firstNonNull(T... items) {
        for (T item : items) {
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    public static boolean containsAny(String text, String... parts) {
        for (String part : parts) {
            if (contains(text, part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nulls sort first.
     */
    public static int compareToIgnoreCase(String first, String second) {
        if (first == null || second == null) {
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        return first.compareToIgnoreCase(second);
    }

    public static String join(CharSequence delim, CharSequence[] items) {
        return TextUtils.join(delim, items);
    }

    /**
     * Removes, through the iterator, every item the filter accepts.
     */
    public static <T> void removeIf(Collection<T> items, Predicate<T> filter) {
        if (items == null) {
            return;
        }
        for (Iterator<T> iterator = items.iterator(); iterator.hasNext(); ) {
            if (filter.test(iterator.next())) {
                iterator.remove();
            }
        }
    }

    public static long parseLong(String value) {
        return parseLong(value, -1);
    }

    public static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The stored literal "null" reads as null.
     */
    public static String parseStr(String value) {
        return value == null || NULL.equals(value) ? null : value;
    }

    public static String parseStr(String[] parts, int index) {
        return parts != null && index >= 0 && index < parts.length ? parseStr(parts[index]) : null;
    }

    public static int parseInt(String[] parts, int index, int defaultValue) {
        return parseInt(parseStr(parts, index), defaultValue);
    }

    /**
     * Only "true" and "false" are booleans; anything else gives the default.
     */
    public static boolean parseBoolean(String[] parts, int index, boolean defaultValue) {
        String value = parseStr(parts, index);
        return "true".equals(value) || !"false".equals(value) && defaultValue;
    }

    /**
     * Parses the parts from start on; parts that parse to null are left out.
     */
    public static <T> List<T> parseList(String[] parts, int start, Function<String, T> parser) {
        List<T> result = new ArrayList<>();
        if (parts == null) {
            return result;
        }
        for (int i = start; i < parts.length; i++) {
            String part = parseStr(parts[i]);
            T item = part != null ? parser.apply(part) : null;
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Null for a null or empty string.
     */
    public static String[] splitData(String data) {
        return split(data, DATA_DELIM);
    }

    public static String mergeData(Object... items) {
        return merge(DATA_DELIM, items);
    }

    public static String mergeData(List<?> items) {
        return items != null ? merge(DATA_DELIM, items.toArray()) : null;
    }

    public static String[] splitObj(String data) {
        return split(data, OBJ_DELIM);
    }

    public static String mergeObj(Object... items) {
        return merge(OBJ_DELIM, items);
    }

    private static String[] split(String data, String delim) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        // -1 keeps the empty parts at the end
        return data.split(java.util.regex.Pattern.quote(delim), -1);
    }

    private static String merge(String delim, Object[] items) {
        if (items == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                result.append(delim);
            }
            result.append(items[i] != null ? items[i].toString() : NULL);
        }
        return result.toString();
    }
}
