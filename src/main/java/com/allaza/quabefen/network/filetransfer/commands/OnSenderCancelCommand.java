/*
 * Handles a sender's cancel of an incoming transfer unit: looks up the unit by the hash in the
 * bundle, stops the receiving progress thread, asks the file transfer module to cancel the file
 * when one is known, and moves each file still requested, accepted or sending to canceled.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.utils.Constants;

import org.alljoyn.cops.filetransfer.FileTransferModule;

import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

/**
 * The sender canceled an incoming transfer: whatever is still asked, accepted or arriving becomes
 * canceled, and a file being received is dropped.
 */
public class OnSenderCancelCommand extends FileManagerCommand {

    public OnSenderCancelCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        DataManager dataMgr = DataManager.getInstance();
        TransferUnit tu = dataMgr.getTransferUnit(data.getString(Constants.TRANSFER_UNIT_HASH));
        // Unknown hash: there is nothing to cancel, so the call is dropped.
        if (tu == null) {
            return;
        }
        Transfer transfer = tu.getIncomingTransfer();
        fileManagerHandler.cancelReceivingProgressThread();
        FileTransferModule ftc = fileManagerHandler.getTransferComponent();
        // The module is asked to cancel only when a file id was recorded and the module exists;
        // the state changes below happen either way.
        if (tu.getAllJoynFileId() != null && ftc != null) {
            ftc.cancelReceivingFile(tu.getAllJoynFileId());
        }
        // One call per earlier state, so files already finished or failed keep their state.
        dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.REQUESTED, Transfer.FILETRANSFER_STATE.CANCELED);
        dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.ACCEPTED, Transfer.FILETRANSFER_STATE.CANCELED);
        dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.SENDING, Transfer.FILETRANSFER_STATE.CANCELED);
        Log.d("AS_Network", "sender canceled transmission " + tu.getHash());
    }
}
