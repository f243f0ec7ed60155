package com.evriza.ermin;

/**
 * Marks the SDK core for the service side (ErminClasses.coreClass).
 */
public final class ErminCore {
    private ErminCore() {
    }
}
