/*
 * Cancels the incoming transfer given in the bundle. It marks the transfer's sending entries
 * canceled. It then asks the AllJoyn module to cancel receiving the file whose id
 * AcceptOfferedFileCommand stored on the transfer unit, and stops the receiving progress thread if
 * that succeeds. Finally it tells the sending peer through its proxy and tears down file transfer.
 */
package com.allaza.quabefen.network.filetransfer.commands;

import android.os.Bundle;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.Connection;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.network.remoteinterface.NetworkObjectProxy;

import org.alljoyn.bus.BusException;
import org.alljoyn.cops.filetransfer.FileTransferModule;

public class CancelReceiveCommand extends FileManagerCommand {

    public CancelReceiveCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        Transfer transfer = (Transfer) data.getSerializable("TRANSFER");
        cancelIncomingTransmission(transfer);
        reportCancelToSender(transfer);
        fileManagerHandler.uninitializeFileTransfer();
    }

    private void cancelIncomingTransmission(Transfer transfer) {
        TransferUnit tu = transfer.getTransferUnit();
        // The status is updated before the module call, so the database shows canceled even when
        // the module cancel fails or is never tried.
        DataManager.getInstance().updateTransferTransmittableStatus(transfer, Transfer.FILETRANSFER_STATE.SENDING, Transfer.FILETRANSFER_STATE.CANCELED);
        byte[] fileId = tu.getAllJoynFileId();
        // A null id means no offer was ever recorded for this unit, so only the status change and
        // the peer report apply.
        if (fileId != null) {
            FileTransferModule ftc = fileManagerHandler.getTransferComponent();
            if (ftc != null) {
                int status = fileManagerHandler.getTransferComponent().cancelReceivingFile(fileId);
                // Status 0 is success; on any other code the receiving progress thread keeps
                // running.
                if (status == 0) {
                    fileManagerHandler.cancelReceivingProgressThread();
                }
            }
        }
    }

    private void reportCancelToSender(Transfer transfer) {
        Connection c = ConnectionMapping.getInstance().getConnection(transfer.getDevice().getUuid());
        // Without a connection or proxy the sender is not told; a bus error here is only printed
        // and logged, and teardown still follows.
        if (c != null) {
            NetworkObjectProxy proxy = c.getProxy();
            if (proxy != null) {
                try {
                    proxy.cancelTransmission(DataManager.getInstance().getMyDevice().getUuid(), transfer.getTransferUnit().getHash());
                } catch (BusException e) {
                    e.printStackTrace();
                    Log.d("AS_Network", e.getMessage());
                }
            }
        }
    }
}
