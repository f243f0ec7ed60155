package com.evriza.ermin;

/**
 * Notifies of a binder closing and opening again.
 */
public interface BinderListener {

    /**
     * Called when this binder closes.
     * @param binder binder that closes
     */
    void onBinderClosed(AppSessionBinder binder);

    /**
     * Called when this closed binder is bound again.
     * @param binder binder that opens again
     */
    void onBinderReopened(AppSessionBinder binder);
}
