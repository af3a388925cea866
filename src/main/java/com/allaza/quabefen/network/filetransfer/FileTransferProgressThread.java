/*
 * Polls the AllJoyn file transfer module once per second for the sending progress of one file.
 * Each changed byte count is copied into a Transfer record and saved through the DataManager
 * singleton. The constructor stores the transfer, file id, size and module, and writes the total
 * size into the transfer. start resets the counter before the thread begins. The loop ends when
 * finish or cancel sets the shared volatile flag, or when the count has reached the total and the
 * last descriptor seen is null or no longer in progress.
 */
package com.allaza.quabefen.network.filetransfer;

import quabefen.allaza.at.quabefen.db.Transfer;

import com.allaza.quabefen.data.DataManager;

import java.util.Arrays;
import java.util.List;

import org.alljoyn.cops.filetransfer.FileTransferModule;
import org.alljoyn.cops.filetransfer.data.ProgressDescriptor;

public class FileTransferProgressThread extends Thread {

    private Transfer transfer;
    /**
     * Set by finish or cancel from another thread and read by the run loop; volatile so the loop
     * sees the change on its next check.
     */
    private volatile boolean end = false;
    private ProgressDescriptor progressDescriptor;
    private int bytesTransferred;
    private byte[] fileId;
    private int totalFileSize;
    private FileTransferModule transferComponent;

    /**
     * With every field left at its default, totalFileSize is 0 and no descriptor is set, so run's
     * loop exits at once.
     */
    public FileTransferProgressThread(){

    }

    public FileTransferProgressThread(Transfer transfer, byte[] fileId, int totalFileSize, FileTransferModule transferComponent){
        this.transfer = transfer;
        this.transfer.setTotalBytes(totalFileSize);
        this.fileId = fileId;
        this.totalFileSize = totalFileSize;
        this.transferComponent = transferComponent;
    }

    @Override
    public void start(){
        bytesTransferred = 0;
        super.start();
    }

    @Override
    public void run(){
        // Example: with totalFileSize 5000 and a descriptor reporting 5000 bytes in a state other
        // than IN_PROGRESS, both halves are false and polling stops; with 3000 bytes it keeps
        // going whatever the state.
        while(!end && (bytesTransferred < totalFileSize || (progressDescriptor != null && progressDescriptor.state == ProgressDescriptor.State.IN_PROGRESS))){
            // The descriptor is replaced on each pass, so a file missing from the module's sending
            // list gives null and only the byte count decides.
            progressDescriptor = getProgressDescriptorForSendingFile(fileId);
            if (progressDescriptor != null){
                updateBytesTransferred();
            }

            try{
                // One-second poll interval; an interrupt is only printed and does not end the
                // loop.
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes to the transfer and database only when the reported count changed, so an idle poll
     * costs no update.
     */
    private void updateBytesTransferred(){
        if (bytesTransferred != progressDescriptor.bytesTransferred){
            bytesTransferred = progressDescriptor.bytesTransferred;
            transfer.setBytesTransferred(bytesTransferred);
            DataManager dataMgr = DataManager.getInstance();
            dataMgr.updateBytesTransferred(transfer);
        }
    }

    /**
     * Linear search of the module's current sending list, matching ids by array content rather
     * than reference; returns null if no entry has this id.
     */
    private ProgressDescriptor getProgressDescriptorForSendingFile(byte[] fileId){
        List<ProgressDescriptor> descriptors = transferComponent.getSendingProgressList();
        for(ProgressDescriptor descriptor : descriptors){
            if (Arrays.equals(descriptor.fileID, fileId)){
                return descriptor;
            }
        }
        return null;
    }

    /**
     * Marks the transfer complete whatever the last polled count was, by copying its total into
     * the transferred bytes before saving.
     */
    public void finish(){
        end = true;
        transfer.setBytesTransferred(transfer.getTotalBytes());
        DataManager.getInstance().updateBytesTransferred(transfer);
    }

    /**
     * Stops polling without touching the stored byte count.
     */
    public void cancel(){
        end = true;
    }
}
