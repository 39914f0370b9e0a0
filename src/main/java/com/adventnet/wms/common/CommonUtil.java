/*
 * Null-tolerant emptiness checks for strings and collections, and a splitter for comma-separated
 * text.
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Collection;

public class CommonUtil {

    public static boolean isEmpty(String value) {
        // Whitespace-only text counts as empty, so "  " gives true.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Splits comma-separated text into its trimmed, non-empty items; null gives an empty list.
     */
    public static ArrayList<String> getList(String value) {
        ArrayList<String> list = new ArrayList<String>();
        if (value == null) {
            return list;
        }
        // For example " a, ,b " gives [a, b]: the blank middle item is skipped.
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }
}
