/*
 * Keeps registries of UI listeners keyed by integer ids and fans the events delivered by UIHandler
 * out to them. Every register call draws its id from one shared source: first the smallest freed
 * id, otherwise a counter that only grows. This keeps an id unique across all seven maps while its
 * listener is registered. Transfer states and byte progress go to all general reporters, and,
 * matched by transfer unit id, to unit-specific ones. Device events go to device choosers, group
 * creation or destruction to sending-mode listeners, and transfer-unit changes to change
 * listeners.
 */
package com.allaza.quabefen.network;

import android.util.Log;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;

import com.allaza.quabefen.data.TransferUnitChangeListener;
import com.allaza.quabefen.network.backendinterfaces.transfer.DeviceChooser;
import com.allaza.quabefen.network.backendinterfaces.transfer.ProgressReporter;
import com.allaza.quabefen.network.backendinterfaces.transfer.SendingModeListener;
import com.allaza.quabefen.network.backendinterfaces.transfer.TransferUnitProgressReporter;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * This class coordinates the registers and unregisters of the 
 * progressReporters and the DeviceChoosers.
 * UIHandler forwards the messages from the clients to the UIReporter
 * which forwards the messages to all registered Listeners/Reporters
 * when there is a new Event
 * 
 */
public class UIReporter {

	/**
	 * Pairs a ProgressReporter with one transfer unit id so incoming byte progress reaches it only
	 * for transfers of that unit.
	 */
	public static class FileReceiverForTransferUnit {
		private ProgressReporter reporter;
		private long transferUnitId;

		public FileReceiverForTransferUnit(ProgressReporter reporter,
				long transferUnitId) {
			this.reporter = reporter;
			this.transferUnitId = transferUnitId;
		}

		public ProgressReporter getReporter() {
			return reporter;
		}

		public void setReporter(ProgressReporter reporter) {
			this.reporter = reporter;
		}

		public long getTransferUnitId() {
			return transferUnitId;
		}

		public void setTransferUnitId(long transferUnitId) {
			this.transferUnitId = transferUnitId;
		}

	}

	/**
	 * Every map below is keyed by ids from generateUniqueId, so an id identifies one registration
	 * in exactly one map.
	 */
	private Map<Integer, ProgressReporter> outgoingProgressReporter = new HashMap<Integer, ProgressReporter>();
	private Map<Integer, TransferUnitProgressReporter> transferUnitProgressReporter = new HashMap<Integer, TransferUnitProgressReporter>();
	private Map<Integer, ProgressReporter> incomingProgressReporter = new HashMap<Integer, ProgressReporter>();
	private Map<Integer, FileReceiverForTransferUnit> incomingProgressReporterForTransferUnit = new HashMap<Integer, FileReceiverForTransferUnit>();
	private Map<Integer, DeviceChooser> deviceChooser = new HashMap<Integer, DeviceChooser>();
	private Map<Integer, SendingModeListener> sharingModeListener = new HashMap<Integer, SendingModeListener>();
	private Map<Integer, TransferUnitChangeListener> tuChangeListener = new HashMap<Integer, TransferUnitChangeListener>();

	/**
	 * Starts at -1 so the first id handed out is 0.
	 */
	private int lastId = -1;
	/**
	 * A min-heap, so the smallest freed id is reused first.
	 */
	private PriorityQueue<Integer> freedIds = new PriorityQueue<Integer>();

	/**
	 * Returns a freed id if one exists, otherwise the next counter value; e.g. with ids 0 to 5
	 * issued and 5 then 2 freed, the next calls return 2, 5, then 6.
	 */
	private int generateUniqueId() {
		Integer id = freedIds.poll();
		if (id == null) {
			id = ++lastId;
		}
		return id;
	}

	public int registerIncomingProgressReporter(ProgressReporter progressReporter) {
		int id = generateUniqueId();
		incomingProgressReporter.put(id, progressReporter);
		
		return id;
	}
	
	public int registerIncomingProgressReporterForTransferUnit(ProgressReporter progressReporter,TransferUnit tu){
		 int id=generateUniqueId();
		 // Only the unit's id is stored, not the TransferUnit itself.
		 incomingProgressReporterForTransferUnit.put(id, new FileReceiverForTransferUnit(progressReporter,tu.getId()));
		 
		 return id;
	}

	public void unregisterIncomingProgressReporter(int id) {

		// remove returns null for an unknown or already removed id, so the same id never enters
		// freedIds twice and is never handed to two registrants.
		if (incomingProgressReporter.remove(id) != null) {
			freedIds.add(id);
		}
	}

	public void unregisterIncomingProgressReporterForTransferUnit(int id) {
		if (incomingProgressReporterForTransferUnit.remove(id) != null) {
			freedIds.add(id);
		}
	}
	public int registerOutgoingProgressReporter(ProgressReporter progressReporter) {
		int id = generateUniqueId();
		outgoingProgressReporter.put(id, progressReporter);
		return id;
	}

	public void unregisterOutgoingProgressReporter(int id) {

		if (outgoingProgressReporter.remove(id) != null) {
			freedIds.add(id);
		}
	}
	
	public int registerDeviceChooser(DeviceChooser dc) {

		int id = generateUniqueId();
		deviceChooser.put(id, dc);
		return id;
	}

	public void unregisterDeviceChooser(int id) {

		if (deviceChooser.remove(id) != null) {
			freedIds.add(id);
		}
	}

	public int registerSendingModeListener(SendingModeListener listener) {
		int id = generateUniqueId();
		sharingModeListener.put(id, listener);
		return id;
	}

	public void unregisterSendingModeListener(int id) {
		if (sharingModeListener.remove(id) != null) {
			freedIds.add(id);
		}
	}

	public void onDeviceAdded(Device d) {
		Log.d(UIReporter.class.getName(), "on device added");

		for (DeviceChooser dc : deviceChooser.values()) {
			dc.onDeviceAdded(d);
		}
	}

	public void onDeviceRemoved(Device d) {
		Log.d(UIReporter.class.getName(), "on device removed");
		for (DeviceChooser dc : deviceChooser.values()) {
			dc.onDeviceRemoved(d);
		}
	}
	
	public void onDeviceUpdated(Device d) {
		Log.d(UIReporter.class.getName(), "on device updated");
		for (DeviceChooser dc : deviceChooser.values()) {
			dc.onDeviceUpdated(d);
		}
	}

	public void incomingTransmissionProgressUpdate(Transfer transfer,
			Transfer.FILETRANSFER_STATE state) {
		// a transfer without status carries no state to report
		if (state == null) {
			return;
		}
		// Every registered reporter gets the same callback; SENDING maps to transferWillBegin, and
		// ACCEPTED and DECLINED both map to transferWasAnswered, told apart by the boolean.
		for (ProgressReporter rep : incomingProgressReporter.values()) {
			switch (state) {
			case REQUESTED:
				rep.transferWasRequested(transfer);
				break;

			case ACCEPTED:
				rep.transferWasAnswered(transfer, true);
				break;
			case DECLINED:
				rep.transferWasAnswered(transfer, false);
				break;
			case SENDING:
				rep.transferWillBegin(transfer);
				break;
			case FINISHED:
				rep.transferDidFinish(transfer);

				break;
			case FAILED:
				rep.transferFailed(transfer);
				break;
			case CANCELED:
				rep.transferWasCanceled(transfer);
				break;

			}
		}
	}

	/**
	 * Shared state-to-callback mapping for both plain outgoing reporters and transfer unit
	 * reporters.
	 */
	private void reportState(ProgressReporter reporter, Transfer transfer,
			Transfer.FILETRANSFER_STATE stateOut) {
		switch (stateOut) {
		case REQUESTED:
			reporter.transferWasRequested(transfer);
			break;
		case SENDING:

			reporter.transferWillBegin(transfer);
			break;
		case ACCEPTED:

			reporter.transferWasAnswered(transfer, true);
			break;
		case DECLINED:

			reporter.transferWasAnswered(transfer, false);

			break;
		case FINISHED:

			reporter.transferDidFinish(transfer);

			break;
		case FAILED:

			reporter.transferFailed(transfer);
			break;
		case CANCELED:

			reporter.transferWasCanceled(transfer);

			break;

		}
	
	}
	
	public void outgoingTransmissionProgressUpdate(Transfer transfer,
			Transfer.FILETRANSFER_STATE stateOut) {
		// A null state drops the update for both reporter kinds.
		if (stateOut != null) {

			for (ProgressReporter rep : outgoingProgressReporter.values()) {
				
				reportState(rep, transfer, stateOut);
			
			}
			TransferUnit tu = transfer.getTransferUnit();

			// Computed once, before the loop, from the statuses the unit's transfers hold right
			// now.
			boolean tuFinished = allTransfersFinished(tu);

			for (TransferUnitProgressReporter tuReporter : transferUnitProgressReporter
					.values()) {

				// Only reporters bound to this transfer's unit receive the state.
				if (tuReporter.getTransferUnitId() == transfer
						.getTransferUnit().getId()) {
					reportState(tuReporter, transfer, stateOut);
					// Because this is checked on every state update,
					// transferDidFinishForAllDevices fires again on each later update once the
					// whole unit is done.
					if (tuFinished) {
						tuReporter.transferDidFinishForAllDevices(tu
								.getTransferList());
					}
				}
			}
		}
	}

	/**
	 * A unit counts as finished when none of its transfers is REQUESTED, ACCEPTED or SENDING; e.g.
	 * one FINISHED and one FAILED transfer gives true, and an empty list also gives true. Each
	 * transfer must have a non-null status.
	 */
	private boolean allTransfersFinished(TransferUnit tu) {
		for (Transfer t : tu.getTransferList()) {
			if (t.getStatus().intValue() == Transfer.FILETRANSFER_STATE.REQUESTED.getValue()
					|| t.getStatus().intValue() == Transfer.FILETRANSFER_STATE.ACCEPTED.getValue()
					|| t.getStatus().intValue() == Transfer.FILETRANSFER_STATE.SENDING.getValue()
			) {
				return false;
			}
		}
		return true;
	}

	public void outgoingTransmissionProgressUpdate(Transfer transfer,
			long bytesSent, long totalBytes) {
		// Byte progress is not filtered for plain outgoing reporters; each of them sees every
		// transfer.
		for (ProgressReporter rep : outgoingProgressReporter.values()) {
			rep.transferProgressUpdate(transfer, bytesSent, totalBytes);
		}

		for (TransferUnitProgressReporter rep : transferUnitProgressReporter
				.values()) {

			if (rep.getTransferUnitId() == transfer.getTransferUnit().getId()) {
				rep.transferProgressUpdate(transfer, bytesSent, totalBytes);

				TransferUnit tu = transfer.getTransferUnit();

				// Besides the single transfer's bytes, the unit's aggregate byte counts are
				// reported as well.
				rep.transferSendingProgressUpdate(tu.getBytesTransferred(),
						tu.getTotalBytes());

			}
		}

	}
	

	public void incomingTransmissionProgressUpdate(Transfer transfer,
			long bytesSent, long totalBytes) {
		for (ProgressReporter rep : incomingProgressReporter.values()) {
			rep.transferProgressUpdate(transfer, bytesSent, totalBytes);
		}

		for (FileReceiverForTransferUnit rep : incomingProgressReporterForTransferUnit
				.values()) {
			// Matches on the transfer's stored unit id instead of loading its TransferUnit.
			if (rep.getTransferUnitId() == transfer.getTransferUnitID()) {

				rep.getReporter().transferProgressUpdate(transfer, bytesSent,
						totalBytes);
			}
		}
	}
	
	public void reportOwnGroupStatusChange(int what,GroupInfo group){
		for(SendingModeListener sl : sharingModeListener.values()){
			// Any what other than CREATE_GROUP, in practice DESTROY_GROUP, switches sending mode
			// off.
			if(what==EVENT.CREATE_GROUP.getValue()){
				sl.onSendingModeChange(true);
			}else{
				sl.onSendingModeChange(false);
			}
		}
	}

	public int registerProgressReporter(
			TransferUnitProgressReporter progressReporter) {
		int id = generateUniqueId();
		transferUnitProgressReporter.put(id, progressReporter);
		return id;
	}
	
	/**
	 * Rebinds an already registered reporter to another unit; unknown ids are ignored.
	 */
	public void updateProgressReporterWithTransferUnit(int progressReporterId,TransferUnit transferUnit){
		if(this.transferUnitProgressReporter.containsKey(progressReporterId)){
			TransferUnitProgressReporter rep = transferUnitProgressReporter.get(progressReporterId);
			if(rep!=null){
				rep.setTransferUnitId(transferUnit.getId());
			}
		}
	}

	public int registerTransferUnitProgressReporter(
			TransferUnitProgressReporter transferUnitProgressReporter,
			TransferUnit tu) {

		// The unit id is set before the reporter is stored, so updates never see the reporter
		// unbound.
		transferUnitProgressReporter.setTransferUnitId(tu.getId());

		return registerProgressReporter(transferUnitProgressReporter);

	}

	/**
	 * Removes the reporter; its id is not added to freedIds, so generateUniqueId never hands that
	 * id out again.
	 */
	public void unregisterTransferUnitProgressReporter(
			int tuprogressReporterId) {
		transferUnitProgressReporter.remove(tuprogressReporterId);
		
	}
	
	public int registerTransferUnitChangeListener(TransferUnitChangeListener listener){
		int id=generateUniqueId();
		tuChangeListener.put(id, listener);
		return id;
	}

	public void unregisterTransferUnitChangeListener(int id) {
		if(tuChangeListener.remove(id)!=null){
			freedIds.add(id);
		}
	}
	
	public void reportTransferUnitChange(TransferUnit tu){
		for(TransferUnitChangeListener l:tuChangeListener.values()){
			l.onTransferUnitChanged(tu);
		}
	}
	
}
