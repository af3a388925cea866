/*
 * Connects the AllJoyn file-transfer callbacks to FileManagerHandler. Offers and completed files
 * are forwarded as handler messages, every offer is accepted, announcements are ignored and
 * requests for unannounced files are refused.
 */
package com.allaza.quabefen.network.filetransfer;

import com.allaza.quabefen.data.DataManager;

import org.alljoyn.cops.filetransfer.data.FileDescriptor;
import org.alljoyn.cops.filetransfer.listener.FileAnnouncementReceivedListener;
import org.alljoyn.cops.filetransfer.listener.FileCompletedListener;
import org.alljoyn.cops.filetransfer.listener.OfferReceivedListener;
import org.alljoyn.cops.filetransfer.listener.UnannouncedFileRequestListener;

public class FileReceiveListener implements OfferReceivedListener, FileCompletedListener, 
							FileAnnouncementReceivedListener, UnannouncedFileRequestListener  {

	private DataManager dataMgr;
	private FileManagerHandler fileMgr;
	
	public FileReceiveListener(FileManagerHandler fileManager) {
		this.dataMgr = DataManager.getInstance();
		this.fileMgr = fileManager;
	}

	@Override
	public boolean acceptOfferedFile(FileDescriptor fileDescriptor, String peerId) {
		// Only name, id and size are forwarded; peerId is not passed on.
		fileMgr.acceptOfferedFile(fileDescriptor.filename, fileDescriptor.fileID, fileDescriptor.size);
		// Returning true accepts the offer immediately, before the handler has run its command.
		return true;
	}
	
	@Override
	public void fileCompleted(String filename, int statuscode) {
		fileMgr.onFileCompleted(filename, statuscode);
	}
	
	
	@Override
	public void receivedAnnouncement(FileDescriptor[] fileDescriptors,
			boolean isFinal) {
	}

	@Override
	public boolean allowUnannouncedFileRequests(String peerId) {
		// Returning false refuses every request for a file that was not announced.
		return false;
	}
}
