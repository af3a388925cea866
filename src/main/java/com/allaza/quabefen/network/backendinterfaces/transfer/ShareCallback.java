/*
 * Binds one callback id to a Receiver so callers pass only the TransferUnit and the id is added
 * when forwarding.
 */
package com.allaza.quabefen.network.backendinterfaces.transfer;

import quabefen.allaza.at.quabefen.db.TransferUnit;

public class ShareCallback
{
    /**
     * Set once in the constructor and sent with every forwarded unit.
     */
    private int callbackId;
    private Receiver receiver;

    public ShareCallback(int callbackId, Receiver receiver) {
        this.callbackId = callbackId;
        this.receiver = receiver;
    }


    public int getCallbackId()
    {
        return callbackId;
    }

    public void onTransferUnitAdded(TransferUnit tu)
    {
        receiver.onTransferUnitAdded(callbackId, tu);
    }

    public static interface Receiver
    {
        public void onTransferUnitAdded(int callbackId, TransferUnit tu);
    }
}
