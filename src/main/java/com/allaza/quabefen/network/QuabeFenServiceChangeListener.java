/*
 * Callback told that the service is connected, together with whether it is currently in sending
 * mode.
 */
package com.allaza.quabefen.network;

public interface QuabeFenServiceChangeListener {

    void onServiceConnected(boolean isSendingMode);
}
