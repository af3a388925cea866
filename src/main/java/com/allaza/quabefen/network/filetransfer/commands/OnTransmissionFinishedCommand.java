/*
 * Handles the end of an outgoing transfer as given by the bundle's FINISH_EVENT: on success the
 * sending files become finished; otherwise the sending progress thread is stopped, the module is
 * told to cancel the zip file, and requested, accepted or sending files become canceled or failed.
 * In every case the transfer then leaves the pending queue and the next pending one is offered.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.EVENT;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.FileHelper;

import org.alljoyn.cops.filetransfer.FileTransferModule;
import org.alljoyn.cops.filetransfer.data.FileDescriptor;

import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

/**
 * The receiver ended an outgoing transfer (FINISH_EVENT: succeeded, failed or canceled): its files
 * get that state, the transfer leaves the queue and the next queued one is offered.
 */
public class OnTransmissionFinishedCommand extends FileManagerCommand {

    public OnTransmissionFinishedCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        DataManager dataMgr = DataManager.getInstance();
        TransferUnit tu = dataMgr.getTransferUnit(data.getString(Constants.TRANSFER_UNIT_HASH));
        if (tu == null) {
            return;
        }
        Transfer transfer = tu.getTransferForDevice(data.getString(Constants.DEVICE_UUID));
        // The event arrives as its ordinal; an int outside the enum's range throws.
        EVENT event = EVENT.values()[data.getInt(Constants.FINISH_EVENT)];

        if (event == EVENT.ON_TRANSMISSION_SUCCEEDED) {
            fileManagerHandler.finishSendingProgressThread();
            dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.SENDING, Transfer.FILETRANSFER_STATE.FINISHED);
        } else {
            // Canceled maps to CANCELED; any other non-success event counts as FAILED.
            Transfer.FILETRANSFER_STATE state = event == EVENT.ON_TRANSMISSION_CANCELED
                    ? Transfer.FILETRANSFER_STATE.CANCELED : Transfer.FILETRANSFER_STATE.FAILED;
            fileManagerHandler.cancelSendingProgressThread();
            // The offered file is found by the zip's file name, so the zip path set before
            // offering must still hold.
            FileDescriptor fd = fileManagerHandler.getAllJoynFileDescriptor(FileHelper.getFileNameOfPath(transfer.getZipPath()));
            FileTransferModule ftc = fileManagerHandler.getTransferComponent();
            if (fd != null && ftc != null) {
                ftc.cancelSendingFile(fd.fileID);
            }
            dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.SENDING, state);
            dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.ACCEPTED, state);
            dataMgr.updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.REQUESTED, state);
        }
        Log.d("AS_Network", "transmission to device " + transfer.getDevice().getUuid() + " ended: " + event);

        // Runs for every event, so a failed or canceled transfer also frees the queue for the next
        // one.
        fileManagerHandler.removePendingTransfer(transfer);
        fileManagerHandler.offerPendingTransfer();
    }
}
