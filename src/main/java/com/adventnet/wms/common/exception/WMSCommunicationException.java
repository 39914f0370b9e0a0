/*
 * Checked exception for a failed exchange with WMS, carrying just a message.
 */
package com.adventnet.wms.common.exception;

public class WMSCommunicationException extends Exception {

    public WMSCommunicationException(String message) {
        super(message);
    }
}
