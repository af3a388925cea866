/*
 * Handles a peer's decline of an outgoing transfer: looks up the unit by hash and the transfer for
 * the sending device, then sets the files of that transfer to declined.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.utils.Constants;

import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

/**
 * The peer declined an outgoing transfer: all its files become declined.
 */
public class OnTransmissionDeclinedCommand extends FileManagerCommand {

    public OnTransmissionDeclinedCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        TransferUnit tu = DataManager.getInstance().getTransferUnit(data.getString(Constants.TRANSFER_UNIT_HASH));
        // An unknown hash is ignored; unlike the three-argument update used elsewhere, no earlier
        // state is given here.
        if (tu != null) {
            Transfer transfer = tu.getTransferForDevice(data.getString(Constants.DEVICE_UUID));
            DataManager.getInstance().updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.DECLINED);
        }
    }
}
