/*
 * Polls the transfer module once a second for the receive progress of one file, identified by id,
 * and writes each change in the byte count to the Transfer and DataManager. The polling thread and
 * any caller of finish or cancel share only the volatile end flag; finish also records the
 * transfer as complete.
 */
package com.allaza.quabefen.network.filetransfer;

import quabefen.allaza.at.quabefen.db.Transfer;

import com.allaza.quabefen.data.DataManager;

import java.util.Arrays;
import java.util.List;

import org.alljoyn.cops.filetransfer.FileTransferModule;
import org.alljoyn.cops.filetransfer.data.ProgressDescriptor;

public class FileReceivingProgressThread extends Thread{

	private Transfer transfer;
	private byte[] fileId;
	private ProgressDescriptor progressDescriptor;
	private int totalFileSize;
	private int bytesTransferred;
	private FileTransferModule transferComponent;
	private volatile boolean end = false;
	
	/**
	 * Idle placeholder: totalFileSize is 0 and no descriptor exists, so run would exit on its
	 * first check.
	 */
	public FileReceivingProgressThread(){
		
	}
	
	public FileReceivingProgressThread(Transfer transfer,
			byte[] fileId, int totalFileSize, FileTransferModule transferComponent) {
		super();
		this.transfer = transfer;
		// The total is written into the transfer before the thread runs.
		transfer.setTotalBytes(totalFileSize);
		this.fileId = fileId;
		this.totalFileSize = totalFileSize;
		this.transferComponent = transferComponent;
	}
	
	
	@Override
	public void start() {
		// Resetting the count here means each start polls from zero.
		bytesTransferred = 0;
		super.start();
	}



	@Override
	public void run() {
		// Keeps polling while not ended and either fewer bytes than the total have been seen or
		// the last descriptor is still IN_PROGRESS. For a 5000-byte file reported at 2000 and then
		// at 5000 in a state other than IN_PROGRESS, it stops after the second poll. If no
		// descriptor ever appears, it polls until finish or cancel.
		while(!end && (bytesTransferred < totalFileSize || 
				(progressDescriptor != null && progressDescriptor.state ==
					ProgressDescriptor.State.IN_PROGRESS ))){
			
				//get the progress descriptor of this file
				progressDescriptor = getProgressDescriptorForSendingFile(fileId);
				if(progressDescriptor != null){
					//update received bytes
					updateBytesTransferred();
				}
			
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt is only printed and the loop goes on; only the end flag stops
					// it.
					e.printStackTrace();
				}
		}		
	}
	
	private void updateBytesTransferred(){
		// Only changes are written, so polls with an unchanged count cause no DataManager update.
		if(bytesTransferred != progressDescriptor.bytesTransferred){
			bytesTransferred = progressDescriptor.bytesTransferred;
			transfer.setBytesTransferred(bytesTransferred);
			DataManager.getInstance().updateBytesReceived(transfer);
		}
	}
	
	
	/**
	 * Gets the receive progress descriptor for the given file id.
	 */
	private ProgressDescriptor getProgressDescriptorForSendingFile(byte[] fileId){
		
		if(transferComponent != null){
		    List<ProgressDescriptor> descriptors = transferComponent.getReceiveProgressList();
		    for(ProgressDescriptor descriptor: descriptors){
		    	// Arrays.equals compares contents, so a different array holding the same id bytes
		    	// still matches.
		    	if(Arrays.equals(descriptor.fileID, fileId)){
		    		return descriptor;
		    	}
		    }
		}
		
		return null;
	}

	public void finish() {
		end = true;
		// Sets the count to the total even if polling saw less. It reports through
		// updateBytesTransferred rather than the updateBytesReceived used while polling.
		transfer.setBytesTransferred(transfer.getTotalBytes());
		DataManager.getInstance().updateBytesTransferred(transfer);
	}
	
	public void cancel(){
		// Stops the loop at its next check without changing the recorded byte count.
		end = true;
	}
	
	
}
