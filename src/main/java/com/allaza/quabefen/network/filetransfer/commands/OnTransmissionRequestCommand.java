/*
 * Handles a peer's request to send files: stores the unit's name, hash and file list from the
 * bundle as an incoming transfer unit for the requesting device and logs whether storing worked.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.network.remoteinterface.FileInfo;
import com.allaza.quabefen.utils.Constants;

import quabefen.allaza.at.quabefen.db.TransferUnit;

/**
 * Stores a peer's transmission request as a requested incoming transfer unit; the observers then
 * show it.
 */
public class OnTransmissionRequestCommand extends FileManagerCommand {

    public OnTransmissionRequestCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        String uuid = data.getString(Constants.DEVICE_UUID);
        // A null result means the unit wasn't stored; the command only logs it and sends nothing
        // back to the peer.
        TransferUnit tu = DataManager.getInstance().insertIncomingTransferUnit(uuid,
                data.getString(Constants.TRANSFER_UNIT_NAME), data.getString(Constants.TRANSFER_UNIT_HASH),
                (FileInfo[]) data.getSerializable(Constants.FILE_INFOS));
        Log.d("AS_Network", "transmission request from device " + uuid + (tu == null ? " not stored" : " stored"));
    }
}
