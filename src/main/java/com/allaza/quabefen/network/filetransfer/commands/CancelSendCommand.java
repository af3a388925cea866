/*
 * Cancels every outgoing transfer. It empties the pending queue. Then, for each transfer the
 * DataManager reports as currently outgoing, it tells the receiving peer, stops the sending
 * progress thread, moves sending, requested and accepted entries to canceled, and cancels the
 * AllJoyn file found by its zip name. Afterwards file transfer is torn down and the group
 * destroyed.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Transfer;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.Connection;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.utils.FileHelper;

import java.util.List;

import org.alljoyn.bus.BusException;
import org.alljoyn.cops.filetransfer.FileTransferModule;
import org.alljoyn.cops.filetransfer.data.FileDescriptor;

public class CancelSendCommand extends FileManagerCommand {

    public CancelSendCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        // The queue is emptied before the loop, so the removePendingTransfer calls below run on an
        // already cleared queue.
        fileManagerHandler.clearPendingTransfers();

        List<Transfer> transfers = DataManager.getInstance().getCurrentlyOutgoingTransfers();
        // A null list skips straight to teardown.
        if (transfers != null){
            for(Transfer t : transfers) {
                cancelSending(t);
            }
        }

        fileManagerHandler.uninitializeFileTransfer();
        fileManagerHandler.getGroupManagerHandler().destroyGroup();
    }

    private void cancelSending(Transfer transfer){
        // A transfer with no live connection keeps its stored state, and no module cancel is
        // attempted for it.
        Connection c = ConnectionMapping.getInstance().getConnection(transfer.getDevice().getUuid());
        if (c != null) {
            try {
                c.getProxy().cancelTransmission(DataManager.getInstance().getMyDevice().getUuid(), transfer.getTransferUnit().getHash());
                // The remote cancel comes first; if it throws, none of the status updates or the
                // module cancel below run.
                fileManagerHandler.cancelSendingProgressThread();

                // Three separate updates, one per earlier state, so entries at any of these stages
                // end up canceled.
                DataManager.getInstance().updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.SENDING, Transfer.FILETRANSFER_STATE.CANCELED);
                DataManager.getInstance().updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.REQUESTED, Transfer.FILETRANSFER_STATE.CANCELED);
                DataManager.getInstance().updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.ACCEPTED, Transfer.FILETRANSFER_STATE.CANCELED);
                // The module's file descriptor is looked up by the zip file name taken from the
                // transfer's zip path.
                FileDescriptor fd = fileManagerHandler.getAllJoynFileDescriptor(FileHelper.getFileNameOfPath(transfer.getZipPath()));
                if (fd != null && fd.fileID != null) {
                    FileTransferModule ftc = fileManagerHandler.getTransferComponent();
                    if (ftc != null) {
                        ftc.cancelSendingFile(fd.fileID);
                    }
                }
            } catch (BusException e) {
                // A bus error marks only the entries in the sending state failed.
                DataManager.getInstance().updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.SENDING, Transfer.FILETRANSFER_STATE.FAILED);
                Log.e("AS_Network", e.getMessage());
            } finally {
                // Runs after success and after a bus error alike.
                fileManagerHandler.removePendingTransfer(transfer);
            }
        }
    }
}
