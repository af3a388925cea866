/*
 * Offers queued outgoing transfers to their peers one at a time. A bundle holding a transfer adds
 * it to the FileManagerHandler's queue, and offers it only if the queue was empty before. A null
 * bundle, or one without a transfer, offers the transfer at the head of the queue. A successful
 * offer moves accepted entries to sending, starts a sending progress thread and leaves the
 * transfer at the head. A failed offer marks it failed, dequeues it and asks the handler to offer
 * the next one.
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
import com.allaza.quabefen.utils.Constants;

import java.io.File;

import org.alljoyn.cops.filetransfer.FileTransferModule;

public class OfferTransferCommand extends FileManagerCommand{
    public OfferTransferCommand(FileManagerHandler fileManagerHandler) {
        super(fileManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        // Both calls read the same key; the check decides between adding a new transfer and
        // offering the head.
        if (data != null && data.getSerializable("TRANSFER") != null){
            Transfer newTransfer = (Transfer) data.getSerializable("TRANSFER");
            addNewTransfer(newTransfer);
        } else {
            offerPendingTransfer();
        }
    }

    private void addNewTransfer(Transfer transfer){
        fileManagerHandler.addPendingTransfer(transfer);

        // Example: adding to an empty queue gives size 1 and an immediate offer; adding while
        // another transfer is at the head gives size 2, and the new one waits.
        if (fileManagerHandler.getSizeOfPendingTransfers() == 1) {
            offerPendingTransfer();
        }
    }

    private void offerPendingTransfer(){
        DataManager dataMgr = DataManager.getInstance();

        // Peeks rather than polls: on success the transfer stays at the head, so the size check
        // above keeps later additions waiting.
        Transfer transfer = fileManagerHandler.peekPendingTransfers();
        if (transfer != null){
            Device d = transfer.getDevice();
            transfer.getTransferUnit();
            Connection c = ConnectionMapping.getInstance().getConnection(d.getUuid());

            if (c != null) {
                String peerId = c.getPeerId();
                // A null zip means the archive could not be built; that case is marked failed
                // below.
                File zipFile = transfer.getZipForOffering();
                if (zipFile != null) {
                    FileTransferModule ftc = fileManagerHandler.getTransferComponent();
                    if (ftc != null) {
                        // Constants.FILE_TIMEOUT is passed as the offer timeout; a status of 0 is
                        // success.
                        int status = ftc.offerFileToPeer(peerId, zipFile.getAbsolutePath(), Constants.FILE_TIMEOUT);
                        if (status == 0) {
                            dataMgr.updateTransferTransmittableStatus(transfer, transfer.getTransmittables(), Transfer.FILETRANSFER_STATE.ACCEPTED, Transfer.FILETRANSFER_STATE.SENDING);
                            // Progress tracking starts only after the module has accepted the
                            // offer, and the return keeps this transfer at the head of the queue.
                            fileManagerHandler.updateSendingProgressThread(transfer, zipFile.getAbsolutePath());
                            Log.d("AS_Network", "offer file to peer " + peerId);
                            return;
                        }
                    }
                } else {
                    dataMgr.updateTransferTransmittableStatus(transfer, transfer.getTransmittables(), Transfer.FILETRANSFER_STATE.ACCEPTED, Transfer.FILETRANSFER_STATE.FAILED);
                    Log.d("AS_Data", "creating zip for transfer to " + transfer.getDevice().getName() + " failed.");
                }
            } else {
                dataMgr.updateTransferTransmittableStatus(transfer, transfer.getTransmittables(), Transfer.FILETRANSFER_STATE.ACCEPTED, Transfer.FILETRANSFER_STATE.FAILED);
                Log.d("AS_Network", "offer file to device " + d.getUuid()+ " failed");
            }

            // Failed offers are dequeued and the next one is offered. A null transfer component or
            // a nonzero status also ends here without marking a failure.
            fileManagerHandler.pollPendingTransfers();
            fileManagerHandler.offerPendingTransfer();
        }
    }
}
