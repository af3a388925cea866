/*
 * Concludes an incoming transfer. It reads the transfer and a state ordinal from the bundle, and
 * tells the sending peer the transmission finished when that state is FINISHED. It then stops the
 * receiving progress thread, tears down file transfer and asks the SharingInitiator to refresh the
 * service.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Transfer;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.Connection;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.backendinterfaces.SharingInitiator;
import com.allaza.quabefen.network.backendinterfaces.exception.ServiceNotReadyException;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;

import org.alljoyn.bus.BusException;

public class AcknowledgeReceiptCommand extends FileManagerCommand {

    public AcknowledgeReceiptCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        Transfer t = (Transfer) data.getSerializable("TRANSFER");
        // This int is used as an index into FILETRANSFER_STATE.values(): a missing key reads as 0,
        // the first constant, and a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        int state = data.getInt("FILETRANSFER_STATE");

        notifyIncomingFinished(t, Transfer.FILETRANSFER_STATE.values()[state]);
        // Teardown runs after the notification, whether or not a connection was found.
        fileManagerHandler.uninitializeFileTransfer();

        try {
            // A service that is not ready only prints the exception; teardown has already
            // happened.
            SharingInitiator.getInstance().refreshQuabeFenService();
        } catch (ServiceNotReadyException e) {
            e.printStackTrace();
        }

    }

    private void notifyIncomingFinished(Transfer transfer, Transfer.FILETRANSFER_STATE state){
        try {
            Connection c = ConnectionMapping.getInstance().getConnection(transfer.getDevice().getUuid());
            if (c != null){
                // Compares by getValue rather than identity. Only a finished state is reported to
                // the peer, but the progress thread is finished for any state once a connection
                // exists.
                if (state.getValue() == Transfer.FILETRANSFER_STATE.FINISHED.getValue())
                    c.getProxy().transmissionFinished(DataManager.getInstance().getMyDevice().getUuid(), transfer.getTransferUnit().getHash());
                fileManagerHandler.finishReceivingProgressThread();
            }
        } catch (BusException e){
            // A bus error skips finishing the progress thread, since that call comes after the
            // remote one.
            Log.e("AS_Network",e.getMessage());
        }
    }
}
