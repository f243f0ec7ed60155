package com.evriza.ermin;

/**
 * Read-only view of a push message's id, payload and signature.
 */
public interface MessageFields {

    String getId();

    String getPayload();

    String getSignature();

}
