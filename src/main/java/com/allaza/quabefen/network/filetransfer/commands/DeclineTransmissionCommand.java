/*
 * Declines the transmission request for the bundle's transfer. With a live connection to the
 * transfer's device, it calls the remote declineTransmission with this device's UUID and the unit
 * hash. A true reply marks all of the transfer's transmittables declined. Without a connection
 * they are marked failed instead.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.Connection;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;

import org.alljoyn.bus.BusException;

public class DeclineTransmissionCommand extends FileManagerCommand {

    public DeclineTransmissionCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        decline((Transfer) data.getSerializable("TRANSFER"));
    }

    private void decline(Transfer transfer) {
        DataManager dataMgr = DataManager.getInstance();
        Device d = transfer.getDevice();
        Connection c = ConnectionMapping.getInstance().getConnection(d.getUuid());
        if (c != null) {
            boolean success = false;
            try {
                success = c.getProxy().declineTransmission(DataManager.getInstance().getMyDevice().getUuid(), transfer.getTransferUnit().getHash());
                // The receiving progress thread is canceled after any remote call that returns,
                // whether the reply was true or false.
                fileManagerHandler.cancelReceivingProgressThread();
                // A false reply or a bus error leaves the stored state unchanged, unlike the
                // missing-connection branch.
                if (success){
                    dataMgr.updateTransferTransmittableStatus(transfer, transfer.getTransmittables(), Transfer.FILETRANSFER_STATE.DECLINED);
                    Log.d("AS_Network", "decline transmission from peer " + c.getPeerId() + " in group " + c.getGroupName());
                }
            } catch (BusException e) {
                Log.e("AS_Network", e.toString());
            }
        } else {
            dataMgr.updateTransferTransmittableStatus(transfer, transfer.getTransmittables(), Transfer.FILETRANSFER_STATE.FAILED);
            Log.d("AS_Network", "decline transmission from device " + transfer.getDevice().getName() + " failed");
        }

    }
}
