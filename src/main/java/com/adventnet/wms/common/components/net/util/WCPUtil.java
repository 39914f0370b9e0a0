package com.adventnet.wms.common.components.net.util;

public class WCPUtil {

    /**
     * Serving modes a WMS server tells apart: "rw" (read-write, the default) and "ro" (read-only).
     */
    public static boolean isValidServingMode(String servingMode) {
        // The constant comes first, so a null mode gives false instead of throwing.
        return WCPConstants.WCP_DEFAULT_SERVING_MODE.equals(servingMode) || "ro".equals(servingMode);
    }

    /**
     * The number in the text, or the default when it is missing or not a number.
     */
    public static long parseLong(String value, long defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
