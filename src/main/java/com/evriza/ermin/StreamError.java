package com.evriza.ermin;

/**
 * Error that ends a stream, e.g. "conflict".
 */
final class StreamError {
    private final String code;

    StreamError(String code) {
        this.code = code;
    }

    final String getCode() {
        return code;
    }
}
