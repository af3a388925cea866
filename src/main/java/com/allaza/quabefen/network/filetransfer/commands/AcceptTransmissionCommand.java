/*
 * Accepts a transmission request from a peer device. It reads the transfer and the chosen
 * transmittables from the bundle and looks up the live connection for the transfer's device. It
 * prepares file transfer for that connection's group, then calls the remote acceptTransmission
 * with this device's UUID, the transfer unit hash and the transmittable hashes. A true reply
 * records the accept/decline state in the DataManager. A missing connection, a false reply, or a
 * bus or reflection error marks the listed transmittables failed.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.Transmittable;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.Connection;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.utils.ReflectionException;

import java.util.List;

import org.alljoyn.bus.BusException;

public class AcceptTransmissionCommand extends FileManagerCommand {

    public AcceptTransmissionCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        // The cast is unchecked: the bundle must hold a List of Transmittable under this key.
        @SuppressWarnings("unchecked")
        List<Transmittable> transmittables = (List<Transmittable>) data.getSerializable("TRANSMITTABLES");
        Transfer transfer = (Transfer) data.getSerializable("TRANSFER");

        accept(transfer, transmittables);
    }

    private void accept(Transfer transfer, List<Transmittable> transmittables) {
        DataManager dataMgr = DataManager.getInstance();
        Device d = transfer.getDevice();
        Connection c = ConnectionMapping.getInstance().getConnection(d.getUuid());
        if (c != null) {
            try {
                // File transfer is set up before the remote call and is not undone if the call
                // fails or returns false.
                fileManagerHandler.initFileTransfer(c.getGroupName());
                boolean success = c.getProxy().acceptTransmission(dataMgr.getMyDevice().getUuid(),
                        transfer.getTransferUnit().getHash(), getTransmittableHashes(transmittables));
                // Returning here skips the failure marking below, which every other path reaches.
                if (success){
                    dataMgr.setTransferStateAcceptedDeclined(transfer, transmittables);
                    Log.d("AS_Network", "accept transmission from peer " + c.getPeerId() + " in group " + c.getGroupName());
                    return;
                }
            } catch (BusException e) {
                Log.e("AS_Network", e.toString());
            } catch (ReflectionException e) {
                Log.e("AS_Network", e.toString());
            }
        }
        dataMgr.updateTransferTransmittableStatus(transfer, transmittables, Transfer.FILETRANSFER_STATE.FAILED);
        Log.d("AS_Network", "accept transmission from peer failed");
    }

    /**
     * Keeps list order, so hashes[i] matches transmittables.get(i); an empty list gives an empty
     * array.
     */
    private String[] getTransmittableHashes(List<Transmittable> transmittables){
        String[] hashes = new String[transmittables.size()];
        for (int i=0; i<hashes.length; i++){
            hashes[i] = transmittables.get(i).getHash();
        }
        return hashes;
    }
}
