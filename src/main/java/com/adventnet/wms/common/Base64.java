/*
 * Encodes bytes as standard padded Base64 text through java.util.Base64.
 */
package com.adventnet.wms.common;

public class Base64 {

    public static String encodeByte(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
