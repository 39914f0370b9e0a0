/*
 * Checked exception for general WMS errors, carrying just a message.
 */
package com.adventnet.wms.common.exception;

public class WMSException extends Exception {

    public WMSException(String message) {
        super(message);
    }
}
