package com.ralronia.aegis.media;

public class ErrorDescription {
    public final int errorCode;
    public final String errorMsg;
    /** The HTTP status that came with the error, or -1 when none did. */
    public final int httpStatusCode;

    public ErrorDescription(int errorCode, String errorMsg, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMsg + " (HTTP " + httpStatusCode + ")";
    }
}
