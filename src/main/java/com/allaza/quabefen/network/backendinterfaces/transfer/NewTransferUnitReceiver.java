/*
 * Turns each Android result Bundle into a TransferUnit plus callback id and forwards both to a
 * Receiver, ignoring the result code.
 */
package com.allaza.quabefen.network.backendinterfaces.transfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import quabefen.allaza.at.quabefen.db.TransferUnit;

/**
 * class to receive callbacks from android intents
 */
    public class NewTransferUnitReceiver extends ResultReceiver
{
    private Receiver receiver;

    public NewTransferUnitReceiver(Handler handler, Receiver receiver)
    {
        super(handler);
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        // A null bundle throws here; a missing entry gives a null unit.
        TransferUnit tu = (TransferUnit)resultData.getSerializable("TRANSFER_UNIT");
        // A missing id reads as 0 rather than failing.
        int callbackId = resultData.getInt("CALLBACK_ID");
        receiver.onTransferUnitAdded(callbackId, tu);
    }

    public static interface Receiver
    {
        public void onTransferUnitAdded(int callbackId, TransferUnit tu);
    }
}
