package com.allaza.quabefen.network.backendinterfaces.transfer;

/**
 * Fired when the service switches between sending and not sending.
 */
public interface SendingModeListener {
    /**
     * this will be called once the mode has been changed.
     * @param sending if the service has started or ended sending files
     */
    public void onSendingModeChange(boolean sending);
}
