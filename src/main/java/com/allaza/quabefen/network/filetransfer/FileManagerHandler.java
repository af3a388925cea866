/*
 * Moves the app's file-transfer work onto one Looper. Each public call packs its arguments into a
 * Bundle and sends a Message whose what is an EVENT value. handleMessage later runs the Command
 * registered for that event. The handler also owns three pieces of state: the AllJoyn
 * FileTransferModule for the current group, a locked queue of pending outgoing transfers whose
 * heartbeat thread starts on the first enqueue, and one sending and one receiving progress thread
 * that poll the module. setPeerGroupManager must run before initFileTransfer, and initFileTransfer
 * must run before anything that needs the module; disconnect cancels transfers and then drops the
 * module.
 */
package com.allaza.quabefen.network.filetransfer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.QuabeFenApplication;
import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.QuabeFenFileMgmt;
import com.allaza.quabefen.network.Command;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.EVENT;
import com.allaza.quabefen.network.backendinterfaces.transfer.NewTransferUnitReceiver;
import com.allaza.quabefen.network.backendinterfaces.transfer.ShareCallback;
import com.allaza.quabefen.network.filetransfer.commands.AcceptOfferedFileCommand;
import com.allaza.quabefen.network.filetransfer.commands.AcceptTransmissionCommand;
import com.allaza.quabefen.network.filetransfer.commands.AcknowledgeReceiptCommand;
import com.allaza.quabefen.network.filetransfer.commands.CancelReceiveCommand;
import com.allaza.quabefen.network.filetransfer.commands.CancelSendCommand;
import com.allaza.quabefen.network.filetransfer.commands.DeclineTransmissionCommand;
import com.allaza.quabefen.network.filetransfer.commands.OfferTransferCommand;
import com.allaza.quabefen.network.filetransfer.commands.OnFileCompletedCommand;
import com.allaza.quabefen.network.filetransfer.commands.OnSenderCancelCommand;
import com.allaza.quabefen.network.filetransfer.commands.OnTransmissionAcceptedCommand;
import com.allaza.quabefen.network.filetransfer.commands.OnTransmissionDeclinedCommand;
import com.allaza.quabefen.network.filetransfer.commands.OnTransmissionFinishedCommand;
import com.allaza.quabefen.network.filetransfer.commands.OnTransmissionRequestCommand;
import com.allaza.quabefen.network.filetransfer.commands.RequestTransmissionCommand;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;
import com.allaza.quabefen.network.hack.PeerGroupManagerWrapper;
import com.allaza.quabefen.network.remoteinterface.FileInfo;
import com.allaza.quabefen.network.remoteinterface.NetworkObjectProxy;
import com.allaza.quabefen.utils.Constants;
import com.allaza.quabefen.utils.FileHelper;
import com.allaza.quabefen.utils.ReflectionException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.alljoyn.cops.filetransfer.FileTransferModule;
import org.alljoyn.cops.filetransfer.data.FileDescriptor;

public class FileManagerHandler extends Handler implements QuabeFenFileMgmt, NewTransferUnitReceiver.Receiver{
	
	 
	/**
	 * Module bound to the current group's session. It is null before initFileTransfer and after
	 * uninitializeFileTransfer, and that null check is all areTransfersPending reports.
	 */
	private FileTransferModule transferComponent;
	/**
	 * Both progress fields start as placeholders built with the no-arg constructors and never
	 * started. Until an update method replaces them with a started thread, isAlive is false, so
	 * the cancel and finish methods do nothing.
	 */
	private FileTransferProgressThread sendingProgressThread = new FileTransferProgressThread();
	private FileReceivingProgressThread receivingProgressThread = new FileReceivingProgressThread();
	private Map<EVENT, Command> fileCommands = new HashMap<EVENT, Command>();
	/**
	 * Outgoing transfers waiting to be offered. Every access in this class goes through
	 * pendingLock, and getAllPendingTransfers hands out copies rather than the queue itself.
	 */
	private Queue<Transfer> pendingTransfers = new LinkedBlockingQueue<Transfer>();
	private Object pendingLock = new Object();
	private GroupManagerHandler groupManager;
	/**
	 * Holds each ShareCallback under its getCallbackId from requestTransmission until the first
	 * onTransferUnitAdded for that id. A second request with the same id replaces the earlier
	 * callback.
	 */
	private Map<Integer, ShareCallback> shareCallbacks = new HashMap<Integer, ShareCallback>();
	/**
	 * This one listener instance is registered on every module that initFileTransfer builds, and
	 * it turns library callbacks back into messages on this handler.
	 */
	private FileReceiveListener fileListener = new FileReceiveListener(this);
	private HeartBeatThread heartBeatThread;
	private String groupName;
	
	
	/**
	 * Commands are registered before any message can be handled. The heartbeat thread is created
	 * here but is only started by the first addPendingTransfer.
	 */
	public FileManagerHandler(Looper looper) {
		super(looper);
		initFileCommands();
		heartBeatThread = new HeartBeatThread(this);
	}
	
	/**
	 * Inits the commands.
	 */
	private void initFileCommands(){
		// Each event maps to one command. Events without an entry, such as the outcome values
		// carried inside ON_TRANSMISSION_FINISHED, are ignored by handleMessage.
		fileCommands.put(EVENT.REQUEST_TRANSMISSION, new RequestTransmissionCommand(this));
		fileCommands.put(EVENT.ACCEPT_TRANSMISSION_REQUEST, new AcceptTransmissionCommand(this));
		fileCommands.put(EVENT.DECLINE_TRANSMISSION_REQUEST, new DeclineTransmissionCommand(this));
		fileCommands.put(EVENT.OFFER_TRANSFER, new OfferTransferCommand(this));
		fileCommands.put(EVENT.ACKNOWLEDGE_RECEIPT, new AcknowledgeReceiptCommand(this));
		fileCommands.put(EVENT.CANCEL_SEND, new CancelSendCommand(this));
		fileCommands.put(EVENT.CANCEL_RECEIVE, new CancelReceiveCommand(this));
		
		fileCommands.put(EVENT.ON_INCOMING_TRANSMISSION_REQUEST, new OnTransmissionRequestCommand(this));
		fileCommands.put(EVENT.ON_TRANSMISSION_ACCEPTED, new OnTransmissionAcceptedCommand(this));
		fileCommands.put(EVENT.ON_TRANSMISSION_DECLINED, new OnTransmissionDeclinedCommand(this));
		fileCommands.put(EVENT.ON_TRANSMISSION_FINISHED, new OnTransmissionFinishedCommand(this));
		fileCommands.put(EVENT.ON_SENDER_CANCEL, new OnSenderCancelCommand(this));
		fileCommands.put(EVENT.ON_FILE_COMPLETED, new OnFileCompletedCommand(this));
		
		fileCommands.put(EVENT.ACCEPT_OFFERED_FILE, new AcceptOfferedFileCommand(this));
	}
	
	/**
	 * Returns null for an event with no registered command.
	 */
	private Command getCommand(EVENT event){
		return fileCommands.get(event);
	}
	
	
	
	public void setPeerGroupManager(GroupManagerHandler groupManager) {
		this.groupManager = groupManager;
	}


	/**
	 * Clearing groupName together with the module makes the next initFileTransfer build a new
	 * module, even for the same group.
	 */
	public void uninitializeFileTransfer(){
		if(transferComponent != null){
			transferComponent.uninitialize();
			transferComponent = null;
			groupName = null;
		}
	}
	
	
	/**
	 * @return the transferComponent
	 */
	public FileTransferModule getTransferComponent() {
		return transferComponent;
	}

	/**
	 * @return the groupManager
	 */
	public GroupManagerHandler getGroupManagerHandler() {
		return groupManager;
	}
	
	/**
	 * True exactly when a transfer module exists; the queue of pending transfers is not consulted.
	 */
	public boolean areTransfersPending(){
		return transferComponent != null;
	}
	
	
	/**
	 * Any existing module is torn down first, and that teardown also clears groupName, so the name
	 * check below then passes. The new module uses the bus and session id the group manager's
	 * wrapper gives for groupName, so setPeerGroupManager must have been called. synchronized
	 * keeps two callers from building modules at once.
	 */
	public synchronized void initFileTransfer(String groupName) throws ReflectionException{
		if(transferComponent != null){
			uninitializeFileTransfer();
		}
	    if(this.groupName == null || !this.groupName.equals(groupName)){	
		    PeerGroupManagerWrapper groupMgrWrapper = groupManager.getPeerGroupManagerWrapper();
		    //init filetransfer
		    transferComponent = new FileTransferModule(groupMgrWrapper.getBus(), 
		    							     groupMgrWrapper.getSessionId(groupName));
		    // The listener is attached right after construction so that offers and completions
		    // reach this handler; one instance serves all three callbacks.
		    transferComponent.setOfferReceivedListener(fileListener);
		    transferComponent.setFileCompletedListener(fileListener);
		    transferComponent.setUnannouncedFileRequestListener(fileListener);
		    this.groupName = groupName;
	    }
	}
	
	
	public void cancelSendingProgressThread(){
		if(sendingProgressThread.isAlive()){
			sendingProgressThread.cancel();
		}
	}
	
	public void finishSendingProgressThread(){
		if(sendingProgressThread.isAlive()){
			sendingProgressThread.finish();
		}
	}
	
	/**
	 * Looks up the offered file under the name FileHelper.getFileNameOfPath returns for fileName.
	 * A new progress thread starts only when the module reports a non-null id and a positive size;
	 * otherwise the current thread reference is kept.
	 */
	public void updateSendingProgressThread(Transfer transfer, String fileName) {
		FileDescriptor fd = getAllJoynFileDescriptor(FileHelper.getFileNameOfPath(fileName));
		if(fd!=null && fd.fileID !=null && fd.size > 0){
			sendingProgressThread = new FileTransferProgressThread(transfer, fd.fileID,
							fd.size, transferComponent);
	    	sendingProgressThread.start();
		}
    }
	
    /**
     * Linear scan of the module's offered local files. Returns the first whose filename equals
     * fileName exactly, or null when none matches or no module exists.
     */
    public FileDescriptor getAllJoynFileDescriptor(String fileName){
    	if(transferComponent != null){
	    	List<FileDescriptor> offeredFiles = transferComponent.getOfferedLocalFiles();
	    	for(FileDescriptor fd: offeredFiles){
	    		if(fd.filename.equals(fileName)){
	    			return fd;
	    		}
	    	}
    	}
    	return null;
    }
    
    /**
     * A null id, or a size of zero or less, leaves the previous receiving thread reference in
     * place and starts none.
     */
    public void updateReceivingProgressThread(byte[] fileId, int fileSize, Transfer transfer) {
    	if(fileId != null && fileSize > 0){
    		receivingProgressThread = new FileReceivingProgressThread(transfer, fileId,
							fileSize, transferComponent);
	    	receivingProgressThread.start();
    	}
    }
    
    public void finishReceivingProgressThread(){
		if(receivingProgressThread.isAlive()){
			receivingProgressThread.finish();
		}
	}
    
    public void cancelReceivingProgressThread() {
    	if(receivingProgressThread.isAlive()){
    		receivingProgressThread.cancel();
    	}
    }
    
    public void offerTransfer(Transfer transfer) {
    	// The transfer travels serialized under TRANSFER, and the OFFER_TRANSFER command runs
    	// later on this handler's looper, not on the caller's thread.
    	Message msg = obtainMessage(EVENT.OFFER_TRANSFER.getValue());
		Bundle b = new Bundle();
		b.putSerializable("TRANSFER", transfer);
		msg.setData(b);
		sendMessage(msg);
    }
    
    public void offerPendingTransfer(){
    	// Sends the same event with no TRANSFER entry. Message.getData creates an empty bundle
    	// here, so the command has to handle a missing transfer.
    	Message msg = obtainMessage(EVENT.OFFER_TRANSFER.getValue());
		sendMessage(msg);
    }
    
    public void notifyReceivingFinished(Transfer transfer,
			Transfer.FILETRANSFER_STATE state) {
		Message msg = obtainMessage(EVENT.ACKNOWLEDGE_RECEIPT.getValue());
		Bundle b = new Bundle();
		// The state goes in as its int value, not as the enum, under FILETRANSFER_STATE.
		b.putInt("FILETRANSFER_STATE", state.getValue());
		b.putSerializable("TRANSFER", transfer);
		msg.setData(b);
		sendMessage(msg);
	}
	

	@Override
	public void handleMessage(android.os.Message msg) {
		// msg.what is turned back into an EVENT by ordinal, so getValue must equal the ordinal for
		// the right command to run. A value outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		Command cmd = getCommand(EVENT.values()[msg.what]);
	    if(cmd != null){
	    	cmd.execute(msg.getData());
	    }
	}

	/**
	 * Cancels every queued outgoing transfer and every pending incoming transfer DataManager
	 * lists, then releases the module. The cancels are only queued as messages, while the teardown
	 * happens at once on the calling thread.
	 */
	public void disconnect() {
		cancelOutgoingTransfers();
		cancelIncomingTransfers();
		uninitializeFileTransfer();
	}
	
	private void cancelIncomingTransfers(){
		List<Transfer> pendingIncoming = DataManager.getInstance().getPendingIncomingTransfers();
		for(Transfer t: pendingIncoming){
			cancelIncomingTransfer(t);
		}
	}
	
	@Override
	public void requestTransmission(List<TypedFile> files,
			ArrayList<Device> devices, ShareCallback shareCallback) {
		Message msg = obtainMessage(EVENT.REQUEST_TRANSMISSION.getValue());
		Bundle b = new Bundle();
		b.putSerializable("DEVICES", devices);
		// The cast succeeds only if the runtime List is Serializable; otherwise it throws
		// ClassCastException before any message is sent.
		b.putSerializable("FILES", (Serializable)files);
		
		// Without a callback, no receiver or CALLBACK_ID is added, so no one is told when the
		// transfer unit is created. With one, the receiver runs on a Handler for the main looper
		// and reports back through onTransferUnitAdded.
		if(shareCallback != null){
			shareCallbacks.put(shareCallback.getCallbackId(), shareCallback);
			b.putParcelable("NEW_TRANSFER_UNIT_RECEIVER", 
					new NewTransferUnitReceiver(new Handler(QuabeFenApplication.getContext().getMainLooper()), this));
			b.putInt("CALLBACK_ID", shareCallback.getCallbackId());
		}
		
		msg.setData(b);
		sendMessage(msg);
	}
	
	@Override
	public void onTransferUnitAdded(int callbackId, TransferUnit transferUnit) {
		// Fires the callback once and then forgets it; a later report for the same id, or for an
		// unknown id, does nothing.
		ShareCallback cb = shareCallbacks.get(callbackId);
		if(cb != null){
			cb.onTransferUnitAdded(transferUnit);
			shareCallbacks.remove(callbackId);
		}
	}


	@Override
	public void acceptTransmissionRequest(Transfer transfer,
			List<Transmittable> transmittables) {
		Message msg = obtainMessage(EVENT.ACCEPT_TRANSMISSION_REQUEST.getValue());
		Bundle data = new Bundle();
		data.putSerializable("TRANSMITTABLES", (Serializable)transmittables);
		data.putSerializable("TRANSFER", transfer);
		msg.setData(data);
		sendMessage(msg);
	}
			

	@Override
	public void declineTransmissionRequest(Transfer transfer) {
		Message msg = obtainMessage(EVENT.DECLINE_TRANSMISSION_REQUEST.getValue());
		Bundle data = new Bundle();
		data.putSerializable("TRANSFER", transfer);
		msg.setData(data);
		sendMessage(msg);
	}

	@Override
	public void cancelTransmission(TransferUnit tu) {
		// A unit is cancelled as the list of its transfers in a single CANCEL_SEND message.
		sendCancelMessage(tu.getTransferList());
	}
	
	@Override
	public void cancelTransmission(Transfer transfer) {
		// Wrapping the transfer in a one-element list lets both overloads share the CANCEL_SEND
		// path.
		List<Transfer> tmp = new ArrayList<Transfer>();
		tmp.add(transfer);
		sendCancelMessage(tmp);
	}
	
	@Override
	public void cancelOutgoingTransfers() {
		// Uses a snapshot of the pending queue, so transfers added after this call are not
		// included.
		sendCancelMessage(getAllPendingTransfers());
	}
	
	@Override
	public void cancelIncomingTransfer(Transfer transfer){
		Message msg = obtainMessage(EVENT.CANCEL_RECEIVE.getValue());
		Bundle data = new Bundle();
		data.putSerializable("TRANSFER", transfer);
		msg.setData(data);
		sendMessage(msg);
	}

	private void sendCancelMessage(List<Transfer> transfers){
		Message msg = obtainMessage(EVENT.CANCEL_SEND.getValue());
		Bundle data = new Bundle();
		data.putSerializable("TRANSFERS", (Serializable)transfers);
		msg.setData(data);
		sendMessage(msg);
	}
	
	
	public void onTransmissionRequested(String deviceUUID, String transferUnitName, 
						String transferUnitId, FileInfo[] fileInfos) {
		Message msg = obtainMessage(EVENT.ON_INCOMING_TRANSMISSION_REQUEST.getValue());
		Bundle b = new Bundle();
		b.putString("DEVICE_UUID", deviceUUID);
		b.putString("TRANSFER_UNIT_NAME", transferUnitName);
		// The unit id is stored under TRANSFER_UNIT_HASH, the same key the other incoming events
		// use for it.
		b.putString("TRANSFER_UNIT_HASH", transferUnitId);
		b.putSerializable("FILE_INFOS", fileInfos);
		msg.setData(b);
		sendMessage(msg);
	}
	
	public void onTransmissionAccepted(String deviceUUID, String transferUnitHash, 
			                           String[] fileHashes) {
		Message msg = obtainMessage(EVENT.ON_TRANSMISSION_ACCEPTED.getValue());
		Bundle b = new Bundle();
		b.putString("DEVICE_UUID", deviceUUID);
		b.putString("TRANSFER_UNIT_HASH", transferUnitHash);
		b.putStringArray("FILE_HASHES", fileHashes);
		msg.setData(b);
		sendMessage(msg);
	}

	public void onTransmissionDeclined(String deviceUUID, String transferUnitHash) {
		Message msg = obtainMessage(EVENT.ON_TRANSMISSION_DECLINED.getValue());
		Bundle b = new Bundle();
		b.putString("DEVICE_UUID", deviceUUID);
		b.putString("TRANSFER_UNIT_HASH", transferUnitHash);
		msg.setData(b);
		sendMessage(msg);
	}

	public void onTransmissionFinished(String deviceUUID, String transferUnitHash) {
		// Success, failure and outgoing cancel all go to ON_TRANSMISSION_FINISHED and are told
		// apart by the FINISH_EVENT int.
		sendFinishMessage(deviceUUID, transferUnitHash, EVENT.ON_TRANSMISSION_SUCCEEDED);
	}

	public void onTransmissionFailed(String deviceUUID, String transferUnitHash) {
		sendFinishMessage(deviceUUID, transferUnitHash, EVENT.ON_TRANSMISSION_FAILED);
	}

	public void onTransmissionCanceled(String deviceUUID, String transferUnitHash) {
		// Direction decides the event. For a unit this device sends, the cancel is reported as a
		// finish outcome; for one it receives, it goes to ON_SENDER_CANCEL. An unknown hash is
		// ignored.
		TransferUnit tu = DataManager.getInstance().getTransferUnit(transferUnitHash);
		if(tu != null){
			if (tu.getOutgoing()) {
				sendFinishMessage(deviceUUID, transferUnitHash, EVENT.ON_TRANSMISSION_CANCELED);
			} else {
					Message msg = obtainMessage(EVENT.ON_SENDER_CANCEL.getValue());
					Bundle b = new Bundle();
					b.putString("DEVICE_UUID", deviceUUID);
					b.putString("TRANSFER_UNIT_HASH", transferUnitHash);
					msg.setData(b);
					sendMessage(msg);

			}
		}
	}

	private void sendFinishMessage(String deviceUUID, String transferUnitHash, EVENT event){
		Message msg = obtainMessage(EVENT.ON_TRANSMISSION_FINISHED.getValue());
		Bundle b = new Bundle();
		b.putInt("FINISH_EVENT", event.getValue());
		b.putString("DEVICE_UUID", deviceUUID);
		b.putString("TRANSFER_UNIT_HASH", transferUnitHash);
		msg.setData(b);
		sendMessage(msg);
	}
	
	
	
	
	
	
	
	public void addPendingTransfer(Transfer transfer) {
		synchronized (pendingLock) {
			pendingTransfers.add(transfer);
			// A Thread can be started only once, so the first add starts the heartbeat thread and
			// every later add calls reset on it.
			if(heartBeatThread.getState() == Thread.State.NEW){
				heartBeatThread.start();
			}
			else{
				heartBeatThread.reset();
			}
		}
	}
	
	
	public Transfer peekPendingTransfers() {
		synchronized (pendingLock) {
			return pendingTransfers.peek();
		}
	}

	public List<Transfer> getAllPendingTransfers() {
		synchronized (pendingLock) {
			// Copied under the lock, so callers can iterate the result while other threads change
			// the queue.
			return new ArrayList<Transfer>(pendingTransfers);
		}
	}
	
	
	public Transfer pollPendingTransfers() {
		synchronized (pendingLock) {
			// Removes and returns the head, or returns null when the queue is empty.
			return pendingTransfers.poll();
		}
	}
	
	

	public int getSizeOfPendingTransfers() {
		synchronized (pendingLock) {
			return pendingTransfers.size();
		}
	}
	
	

	public void clearPendingTransfers() {
		synchronized (pendingLock) {
			pendingTransfers.clear();
		}
	}
	
	public void removePendingTransfer(Transfer transfer){
		synchronized (pendingLock) {
			// Removes one element equal to transfer by Transfer.equals; nothing changes when it is
			// absent.
			pendingTransfers.remove(transfer);
		}
	}
	
	public void sendHeartBeatToPendingTransfers(){
		// The lock is held across every heartbeat call, so other queue operations wait until all
		// calls return. Transfers whose device uuid has no proxy are skipped.
		synchronized (pendingLock) {
			if(pendingTransfers != null && !pendingTransfers.isEmpty()){
				for(Transfer t: pendingTransfers){
					if(t!=null){
						NetworkObjectProxy proxy = 
							ConnectionMapping.getInstance().getProxy(t.getDevice().getUuid());
						if(proxy != null){
							proxy.heartbeat();
						}
					}
				}
			}
		}
	}
	
	public void onFileCompleted(String fileName, int status){
		
	    	// The status code from the module's completion callback is passed on unchanged under
	    	// Constants.STATUS.
	    	Message msg = obtainMessage(EVENT.ON_FILE_COMPLETED.getValue());
	    	Bundle b = new Bundle();
	    	b.putString(Constants.FILENAME, fileName);
	    	b.putInt(Constants.STATUS, status);
	    	msg.setData(b);
    		sendMessage(msg);
	}
	

	public void acceptOfferedFile(String fileName, byte[] fileId, int fileSize){
		// Name, id and size from the offered descriptor reach the ACCEPT_OFFERED_FILE command
		// under the Constants keys.
		Message msg = obtainMessage(EVENT.ACCEPT_OFFERED_FILE.getValue());
		Bundle b = new Bundle();
		b.putString(Constants.FILENAME, fileName);
		b.putByteArray(Constants.FILE_ID, fileId);
		b.putInt(Constants.FILE_SIZE, fileSize);
		msg.setData(b);
		sendMessage(msg);
	}
}
