package com.adventnet.wms.common.exception;

import java.security.cert.CertificateException;

/**
 * A certificate check that failed. The error code tells a rejected certificate (1) from a failure
 * of the check itself (2), so that a PacketAssembler can report which one it was.
 */
public class WMSSSLCertificateException extends CertificateException {

    public static final int CERTIFICATE_REJECTED = 1;
    public static final int VALIDATION_FAILED = 2;

    private final int errorCode;

    public WMSSSLCertificateException(String message) {
        super(message);
        // Without a cause, the certificate itself was rejected.
        this.errorCode = CERTIFICATE_REJECTED;
    }

    public WMSSSLCertificateException(String message, Exception cause) {
        super(message, cause);
        // A CertificateException cause means the certificate was refused. Any other cause means
        // the check could not run.
        this.errorCode = cause instanceof CertificateException ? CERTIFICATE_REJECTED : VALIDATION_FAILED;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        // The cause's message is appended, as in "check failed: timeout".
        return getCause() == null ? getMessage() : getMessage() + ": " + getCause().getMessage();
    }
}
