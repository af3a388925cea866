/*
 * Handles a peer's acceptance of an outgoing transfer: marks the files named by the bundle's
 * hashes accepted and the rest declined, then, if the peer is still connected, starts the file
 * transfer module for its group when no transfer is pending, zips the transfer and offers it. A
 * missing connection or an exception turns the accepted files to failed.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.Connection;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.ReflectionException;

import java.io.IOException;
import java.util.List;

import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;

/**
 * The peer accepted some files of an outgoing transfer: those become accepted, the rest declined,
 * and the accepted files are zipped and queued for offering.
 */
public class OnTransmissionAcceptedCommand extends FileManagerCommand {

    public OnTransmissionAcceptedCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        String uuid = data.getString(Constants.DEVICE_UUID);
        DataManager dataMgr = DataManager.getInstance();
        TransferUnit tu = dataMgr.getTransferUnit(data.getString(Constants.TRANSFER_UNIT_HASH));
        if (tu == null) {
            return;
        }
        Transfer transfer = tu.getTransferForDevice(uuid);
        // The accepted subset is picked by the file hashes the peer sent back.
        List<Transmittable> accepted = transfer.getTransmittablesByHashes(data.getStringArray(Constants.FILE_HASHES));
        dataMgr.setTransferStateAcceptedDeclined(transfer, accepted);

        // Without a live connection to the device the offer can't be made, and control falls
        // through to the failure path.
        Connection c = ConnectionMapping.getInstance().getConnection(uuid);
        if (c != null) {
            try {
                // one file transfer module serves all transfers of the group
                if (!fileManagerHandler.areTransfersPending()) {
                    fileManagerHandler.initFileTransfer(c.getGroupName());
                }
                // The zip is built before the offer; the finish handler later finds the offered
                // file by the zip's name.
                transfer.createInternalZip();
                fileManagerHandler.offerTransfer(transfer);
                Log.d("AS_Network", "transmission accepted by device " + uuid);
                return;
            } catch (IOException | ReflectionException e) {
                Log.e("AS_Network", e.toString());
            }
        }
        // Reached on no connection or an exception; only accepted files become failed, declined
        // ones stay declined.
        dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.ACCEPTED, Transfer.FILETRANSFER_STATE.FAILED);
        Log.d("AS_Network", "offering files to device " + uuid + " failed");
    }
}
