/*
 * Carries change notifications from the DataManager and ConnectionMapping singletons onto this
 * handler's looper thread and hands them to a UIReporter. update() packs each
 * ObserverNotification's event value into msg.what and its payload into msg.obj, then posts the
 * message. Later, handleMessage runs on the looper, turns msg.what back into an EVENT by its
 * position in EVENT.values(), and casts the payload to the type that event carries. It then calls
 * the matching UIReporter method. Both constructors register as an observer, so notifications can
 * arrive as soon as construction ends.
 */
package com.allaza.quabefen.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

import com.allaza.quabefen.data.DataManager;

import java.util.Observable;
import java.util.Observer;

/**
 * this class observes the DataManager and the ConnectionMapping, turns their notifications
 * into messages on this handler and forwards them to the UIReporter.
 */
public class UIHandler extends Handler implements Observer{
	public static final String TRANSFER="TRANSFER";
	public static final String TRANSFER_UNIT ="TRANSFER_UNIT";
	private static final String DEVICE="DEVICE";

	
	private UIReporter uiReporter;
	private boolean refreshServiceMode=false;
	
	/**
	 * Messages are handled on the thread of the given looper.
	 */
	public UIHandler(Looper looper, UIReporter uiReporter) {
		super(looper);
		init(uiReporter);
	}
	
	/**
	 * Uses Handler's no-argument constructor, which binds to the calling thread's Looper, so that
	 * thread must already have one.
	 */
	public UIHandler(UIReporter uiReporter){
		init(uiReporter);
	}
	
	/**
	 * Registers with both singletons; nothing in this class removes the registration again.
	 */
	private void init(UIReporter uiReporter) {
		this.uiReporter = uiReporter;       
        DataManager.getInstance().addObserver(this);
        ConnectionMapping.getInstance().addObserver(this);
    }

	/**
	 * checks the type of the message and forwards the object
	 * in msg.obj to the appropriate method
	 */
	@Override
	public void handleMessage(Message msg) {
		// This lookup only works if each event's getValue() equals its position in EVENT, because
		// update() sends getValue(); a value past the end throws ArrayIndexOutOfBoundsException.
		EVENT event = EVENT.values()[msg.what];
        switch (event) {
        case CREATE_GROUP:
        case DESTROY_GROUP:
                GroupInfo g=(GroupInfo) msg.obj;
                // The raw what is passed on so the reporter can tell CREATE_GROUP from
                // DESTROY_GROUP.
                uiReporter.reportOwnGroupStatusChange(msg.what, g);
                break;
        case REMOVE_GROUP:
        		break;
        case LEAVE_GROUPS:
        		return;
        case ADD_PEER:
                uiReporter.onDeviceAdded((Device)msg.obj);
        break;
        case REMOVE_PEER:
                uiReporter.onDeviceRemoved((Device)msg.obj);
                break;
        case UPDATE_DEVICE:
        		uiReporter.onDeviceUpdated((Device)msg.obj);

        	break;
        case INCOMING_TRANSMISSION_PROGRESS:{
        	Transfer transfer = (Transfer)msg.obj;
        	// The integer status is also mapped by position, e.g. status 0 becomes
        	// FILETRANSFER_STATE.values()[0]; a null status gives a null state, which the reporter
        	// ignores.
        	if(transfer.getStatus() != null){
        		uiReporter.incomingTransmissionProgressUpdate(transfer, Transfer.FILETRANSFER_STATE.values()[transfer.getStatus().intValue()]);
        		}
        	else
        		uiReporter.incomingTransmissionProgressUpdate(transfer, null);
        }
        break;
        case OUTGOING_TRANSMISSION_PROGRESS:{
				Transfer transfer = (Transfer)msg.obj;
        // A null payload is dropped for outgoing events.
        if(transfer != null){

        	if(transfer.getStatus() != null){
        		uiReporter.outgoingTransmissionProgressUpdate(transfer,Transfer.FILETRANSFER_STATE.values()[transfer.getStatus().intValue()]);
        		}
        	else
        		uiReporter.outgoingTransmissionProgressUpdate(transfer, null);
        }
        }
        break;
        
        case UPDATE_BYTES_TRANSFERRED:{
        	Transfer transfer = (Transfer)msg.obj;
        if(transfer != null){
                // Byte counts are read from the Transfer when the message is handled, not when it
                // was posted, so they may already reflect later progress.
                long bytesSent = transfer
                                .getBytesTransferred();
                long totalBytes = transfer.getTotalBytes();
                uiReporter.outgoingTransmissionProgressUpdate(transfer, bytesSent, totalBytes);
        }
        }
        break;
        case UPDATE_BYTES_RECEIVED:{
        	Transfer transfer = (Transfer)msg.obj;
            if(transfer != null){
                long bytesReceived = transfer
                                .getBytesTransferred();
                long totalBytes = transfer.getTotalBytes();
                uiReporter.incomingTransmissionProgressUpdate(transfer, bytesReceived, totalBytes);
            }
        }
            break;
        case TRANSFERUNIT_CHANGE:{
        	TransferUnit tu =(TransferUnit) msg.obj ;
        	uiReporter.reportTransferUnitChange(tu);
        	
        }
        	
        default:
        }
		
	}
 
	@Override
	public void update(Observable observable, Object data) {
		
		// data must be an ObserverNotification, otherwise this cast throws ClassCastException;
		// obtainMessage takes the message from the shared pool.
		ObserverNotification not = (ObserverNotification) data;
		Message msg = obtainMessage(not.getEvent().getValue(),
				not.getData());
		sendMessage(msg);

		
	}
}
