package com.mivovel.evaldm.interfaces;

/**
 * Listening for response
 */
public interface OnCodeRequestFinish {
    /**
     * SubscriptionFragment re-reads the user and dismisses itself when this is called.
     */
    void onRequestFinish();
}
