/*
 * Starts an outgoing share: stores a transfer unit for the bundle's devices and files, reports it
 * through the optional ResultReceiver with the caller's callback id, then asks each device over
 * its bus proxy to accept. A device with no connection, a false reply or a bus error gets its
 * transfer marked failed; the others stay requested.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.Connection;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.utils.Constants;

import org.alljoyn.bus.BusException;

import java.util.List;

import quabefen.allaza.at.filebrowser.TypedFile;
import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

/**
 * Stores a new outgoing transfer unit for the files and devices, hands it to the share's callback
 * and asks each device to accept it; a device that can't be asked gets a failed transfer.
 */
public class RequestTransmissionCommand extends FileManagerCommand {

    public RequestTransmissionCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(Bundle data) {
        // Both lists arrive as serializable extras, hence the unchecked casts.
        List<Device> devices = (List<Device>) data.getSerializable(Constants.DEVICES);
        List<TypedFile> files = (List<TypedFile>) data.getSerializable(Constants.FILES);
        DataManager dataMgr = DataManager.getInstance();

        TransferUnit tu = dataMgr.insertOutgoingTransferUnit(devices, files);
        if (tu == null) {
            Log.d("AS_Data", "creating transfer unit failed");
            return;
        }

        // The receiver is optional; the callback id from the request is copied into the result
        // unchanged.
        ResultReceiver receiver = data.getParcelable(Constants.NEW_TRANSFER_UNIT_RECEIVER);
        if (receiver != null) {
            Bundle result = new Bundle();
            result.putSerializable(Constants.TRANSFER_UNIT, tu);
            result.putInt(Constants.CALLBACK_ID, data.getInt(Constants.CALLBACK_ID));
            receiver.send(0, result);
        }

        for (Device d : devices) {
            request(tu, dataMgr.getTransfer(d, tu));
        }
    }

    /**
     * Marks the transfer requested before calling the peer, so a failure below overwrites that
     * state with failed.
     */
    private void request(TransferUnit tu, Transfer transfer) {
        DataManager dataMgr = DataManager.getInstance();
        dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.REQUESTED);
        Connection c = ConnectionMapping.getInstance().getConnection(transfer.getDevice().getUuid());
        if (c != null) {
            try {
                // The request carries this device's own uuid and the unit's name, hash and file
                // list; a false reply counts as failure.
                if (c.getProxy().requestTransmission(dataMgr.getMyDevice().getUuid(), tu.getName(), tu.getHash(), tu.getFileInfo())) {
                    Log.d("AS_Network", "request transmission from peer " + c.getPeerId() + " in group " + c.getGroupName());
                    return;
                }
            } catch (BusException e) {
                Log.e("AS_Network", e.toString());
            }
        }
        // Reached on no connection, a false reply or a BusException.
        dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.FAILED);
        Log.d("AS_Network", "request transmission to device " + transfer.getDevice().getUuid() + " failed");
    }
}
