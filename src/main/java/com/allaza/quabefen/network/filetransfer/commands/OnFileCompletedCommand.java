/*
 * Finishes a received file. It reads the file name and AllJoyn status from the bundle, then finds
 * the transfer unit whose hash is the name with .zip removed. If the status is OK and the zip
 * extracts, the transfer's sending entries become finished; otherwise it is marked failed. Either
 * way, the handler is told the outcome.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.utils.Constants;

import org.alljoyn.bus.Status;

public class OnFileCompletedCommand extends FileManagerCommand{

    public OnFileCompletedCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        String fileName = data.getString(Constants.FILENAME);
        // A bundle without a status reads as 0.
        int status = data.getInt(Constants.STATUS, 0);

        extractZipAndUpdateStatus(fileName, status);
    }

    private void extractZipAndUpdateStatus(String filename, int statuscode) {
        DataManager dataMgr = DataManager.getInstance();

        // tu is used without a null check, so the file name must map to a known transfer unit.
        TransferUnit tu = dataMgr.getTransferUnit(getHashOfFile(filename));
        Transfer transfer = tu.getIncomingTransfer();

        // The && order matters: extraction runs only for a non-null transfer with an OK status, so
        // a failed download is never unpacked.
        if (transfer != null && statuscode == Status.OK.getErrorCode() &&  transfer.extractZip(filename)) {
            dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.SENDING, Transfer.FILETRANSFER_STATE.FINISHED);
            getFileManagerHandler().notifyReceivingFinished(transfer, Transfer.FILETRANSFER_STATE.FINISHED);
            Log.d("AS_Network","file with name " + filename + " completed with status: " + statuscode);
        } else {
            // Unlike the success branch, this update passes only the target state, with no source
            // state.
            dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.FAILED);
            getFileManagerHandler().notifyReceivingFinished(transfer, Transfer.FILETRANSFER_STATE.FAILED);
            Log.d("AS_Network","file with name " + filename + " failed with status: " + statuscode);
        }
    }

    /**
     * Example: "ab12.zip" gives "ab12"; any ".zip" inside the name is removed too.
     */
    private String getHashOfFile(String zipFileName){
        return zipFileName.replace(".zip", "");
    }
}
