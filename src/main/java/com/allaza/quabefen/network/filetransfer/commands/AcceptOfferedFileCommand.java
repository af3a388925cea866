/*
 * Handles a file offer from a peer. It reads the file name, AllJoyn file id and size from the
 * bundle, then finds the transfer unit whose hash is the file name with .zip removed. It moves
 * that unit's incoming transfer from accepted to sending and starts receive progress tracking. It
 * also stores the file id on the unit, where CancelReceiveCommand reads it.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.utils.Constants;

public class AcceptOfferedFileCommand extends FileManagerCommand {

    public AcceptOfferedFileCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        String fileName = data.getString(Constants.FILENAME);
        byte[] fileId = data.getByteArray(Constants.FILE_ID);
        int fileSize = data.getInt(Constants.FILE_SIZE);

        updateTransferStatus(fileName, fileId, fileSize);

    }

    private void updateTransferStatus(String fileName, byte[] fileId, int fileSize){
        DataManager dataMgr = DataManager.getInstance();
        TransferUnit tu = dataMgr.getTransferUnit(getHashOfFile(fileName));
        // An offer for an unknown hash is ignored without a log entry.
        if (tu != null){
            Transfer transfer = tu.getIncomingTransfer();
            dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.ACCEPTED, Transfer.FILETRANSFER_STATE.SENDING);
            getFileManagerHandler().updateReceivingProgressThread(fileId, fileSize, transfer);
            tu.setAllJoynFileId(fileId);

            Log.d("AS_Network", "accept offered file: " + fileName);
        }
    }

    /**
     * Example: "ab12.zip" becomes "ab12"; every occurrence of ".zip" is removed, not only a
     * trailing one.
     */
    private String getHashOfFile(String zipFileName){
        return zipFileName.replace(".zip", "");
    }
}
