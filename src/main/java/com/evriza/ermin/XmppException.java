package com.evriza.ermin;

/**
 * Failure on the XMPP stream: an error answer, a stream error, or an I/O or parsing cause.
 */
final class XmppException extends Exception {
    private ErrorInfo error;
    private StreamError streamError;

    XmppException(String message) {
        super(message);
    }

    XmppException(Throwable cause) {
        super(cause);
    }

    XmppException(ErrorInfo error) {
        super(error.getCode());
        this.error = error;
    }

    XmppException(StreamError streamError) {
        super(streamError.getCode());
        this.streamError = streamError;
    }

    final ErrorInfo getError() {
        return error;
    }

    final StreamError getStreamError() {
        return streamError;
    }
}
