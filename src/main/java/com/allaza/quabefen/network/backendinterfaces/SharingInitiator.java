/*
 * Holds the one app-wide connection to NetworkService and turns UI requests into calls on the
 * bound QuabeFenService. startQuabeFenService binds asynchronously, and the connection callback
 * stores the service and sets bound. Every transfer operation (share, accept, decline, cancel,
 * sending mode) checks that flag first and throws ServiceNotReadyException while it is false.
 * Listener and reporter registrations go straight to a shared UIReporter, which returns integer
 * ids for later unregistering, and these work whether or not the service is bound.
 */
package com.allaza.quabefen.network.backendinterfaces;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.QuabeFenApplication;
import com.allaza.quabefen.data.TransferUnitChangeListener;
import com.allaza.quabefen.network.QuabeFenService;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.NetworkService;
import com.allaza.quabefen.network.UIHandler;
import com.allaza.quabefen.network.UIReporter;
import com.allaza.quabefen.network.backendinterfaces.exception.ServiceNotReadyException;
import com.allaza.quabefen.network.backendinterfaces.transfer.DeviceChooser;
import com.allaza.quabefen.network.backendinterfaces.transfer.ProgressReporter;
import com.allaza.quabefen.network.backendinterfaces.transfer.SendingModeListener;
import com.allaza.quabefen.network.backendinterfaces.transfer.ShareCallback;
import com.allaza.quabefen.network.backendinterfaces.transfer.TransferUnitProgressReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that binds to the network service and forwards sharing requests and UI listener registrations to it.
 *
 */
public class SharingInitiator implements ShareCallback.Receiver {

	private static SharingInitiator instance = null;

	private QuabeFenService quabeFenService;

	private boolean bound = false;
	/**
	 * Pending share callbacks keyed by the progress-reporter id that share returns; an entry is
	 * removed when onTransferUnitAdded arrives for that id.
	 */
	private Map<Integer, ShareCallback> shareCallbacks = new HashMap<>();
	/**
	 * Set by refreshQuabeFenService and read in onServiceDisconnected to decide whether a lost
	 * connection is bound again.
	 */
	private boolean refresh = false;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			QuabeFenApplication.getContext().sendBroadcast(new Intent("SERVICE_CONNECTED"));

			// The cast assumes the binder comes from NetworkService; any other IBinder would throw
			// ClassCastException here.
			NetworkService.QuabeFenBinder binder = (NetworkService.QuabeFenBinder) service;
			quabeFenService = binder.getService();
			// From here on serviceReady returns true and the guarded methods can reach
			// quabeFenService.
			bound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called by the system when the service is lost, so bound is cleared here as well as
			// in stopQuabeFenService.
			bound = false;
			// refresh is set only by refreshQuabeFenService. Here the service is rebound only when
			// the connection drops while a refresh is pending.
			if (refresh) {
				startQuabeFenService();
				refresh = false;
			}
		}
	};
	private UIReporter uiReporter;
	private UIHandler uiHandler;

	/**
	 * Private, so instances come only from getInstance; the single UIReporter made here backs
	 * every register and unregister method, and UIHandler is built over it.
	 */
	private SharingInitiator() {
		uiReporter = new UIReporter();
		uiHandler = new UIHandler(uiReporter);
	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static SharingInitiator getInstance() {
		if (instance == null) {
			instance = new SharingInitiator();
		}
		return instance;
	}

	/**
	 * The native library is loaded before binding. BIND_AUTO_CREATE starts NetworkService if
	 * needed, but the binding completes later in onServiceConnected, so bound is still false when
	 * this returns.
	 */
	public void startQuabeFenService() {
		if (!bound) {
			System.loadLibrary("alljoyn_java");
			Context context = QuabeFenApplication.getContext();
			Intent intent = new Intent(context, NetworkService.class);
			context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * bound is cleared before unbinding so serviceReady reports false at once; quabeFenService
	 * keeps its old reference.
	 */
	public void stopQuabeFenService() {
		if (bound) {
			Context context = QuabeFenApplication.getContext();
			bound = false;
			context.unbindService(serviceConnection);
		}
	}

	/**
	 * stopQuabeFenService clears bound first, so the start call that follows binds anew straight
	 * away; refresh stays true for onServiceDisconnected.
	 */
	public void refreshQuabeFenService() throws ServiceNotReadyException {
		refresh = true;
		stopQuabeFenService();
		startQuabeFenService();
	}

	public int registerIncomingProgressReporter(ProgressReporter progressReporter) {
		int id = uiReporter.registerIncomingProgressReporter(progressReporter);
		Log.d("AS_UI", "register IncomingProgressReporter with id " + id);
		return id;
	}

	/**
	 * tu is used only in the log line and must be non-null for getId; the reporter is registered
	 * exactly as in registerIncomingProgressReporter.
	 */
	public int registerIncomingProgressReporterForTransferUnit(ProgressReporter progressReporter, TransferUnit tu) {
		int id = uiReporter.registerIncomingProgressReporter(progressReporter);
		Log.d("AS_UI", "register IncomingProgressReporter with id " + id + " for TransferUnit " + tu.getId());
		return id;
	}

	public void unregisterIncomingProgressReporter(int id) {
		uiReporter.unregisterIncomingProgressReporter(id);
	}

	public void registerProgressReporterFor(long transferUnitId, ProgressReporter reporter) {

	}

	public int registerOutgoingProgressReporter(ProgressReporter progressReporter) {
		return uiReporter.registerOutgoingProgressReporter(progressReporter);
	}

	public void unregisterOutgoingProgressReporter(int id) {
		uiReporter.unregisterOutgoingProgressReporter(id);
	}

	public int registerDeviceChooser(DeviceChooser deviceChooser) {
		int id = uiReporter.registerDeviceChooser(deviceChooser);
		Log.d("AS_UI", "register DeviceChooser with id " + id);
		return id;
	}

	public void unregisterDeviceChooser(int id) {
		Log.d("AS_UI", "unregister DeviceChooser with id " + id);
		uiReporter.unregisterDeviceChooser(id);
	}

	/**
	 * Passes a null callback, so no reporter or shareCallbacks entry exists for this transmission.
	 */
	public void share(List<TypedFile> files, ArrayList<Device> devices) throws ServiceNotReadyException {
		if (!serviceReady()) {
			throw new ServiceNotReadyException();
		}
		quabeFenService.requestTransmission(files, devices, null);
	}

	/**
	 * The returned id is the UIReporter id of progressReporter and also the ShareCallback id. The
	 * reporter is registered and the callback stored before requestTransmission, so the entry is
	 * already in place when the service calls back.
	 */
	public int share(List<TypedFile> files, ArrayList<Device> devices, TransferUnitProgressReporter progressReporter) throws ServiceNotReadyException {
		if (!serviceReady()) {
			throw new ServiceNotReadyException();
		}
		int id = uiReporter.registerProgressReporter(progressReporter);
		ShareCallback cb = new ShareCallback(id, this);
		shareCallbacks.put(id, cb);
		quabeFenService.requestTransmission(files, devices, cb);
		return id;
	}

	/**
	 * Receives the id given in share, hands the new TransferUnit to that reporter, then drops the
	 * pending callback.
	 */
	@Override
	public void onTransferUnitAdded(int callbackId, TransferUnit transferUnit) {
		uiReporter.updateProgressReporterWithTransferUnit(callbackId, transferUnit);
		shareCallbacks.remove(callbackId);
	}

	public void declineIncomingTransfer(Transfer transfer) throws ServiceNotReadyException {
		if (!serviceReady()) {
			throw new ServiceNotReadyException();
		}
		quabeFenService.declineTransmissionRequest(transfer);
	}

	public void acceptIncomingTransfer(Transfer transfer, List<Transmittable> transmittables) throws ServiceNotReadyException {
		if (!serviceReady()) {
			throw new ServiceNotReadyException();
		}
		quabeFenService.acceptTransmissionRequest(transfer, transmittables);
	}

	public void startSendingMode() throws ServiceNotReadyException {
		if (!serviceReady()) {
			throw new ServiceNotReadyException();
		}
		quabeFenService.createGroup();
	}

	/**
	 * Reads from the ConnectionMapping singleton, so unlike the transfer methods it needs no bound
	 * service.
	 */
	public List<Device> getConnectedDevices() {
		return ConnectionMapping.getInstance().getConnectedDevices();
	}

	public void cancelSending() throws ServiceNotReadyException {
		if (!serviceReady()) {
			throw new ServiceNotReadyException();
		}
		quabeFenService.cancelOutgoingTransfers();
	}

	/**
	 * True only between onServiceConnected and a disconnect or stop; quabeFenService may still be
	 * set after that.
	 */
	public boolean serviceReady() {
		return bound;
	}

	public boolean isSendingMode() throws ServiceNotReadyException {
		if (!serviceReady()) {
			throw new ServiceNotReadyException();
		}
		return quabeFenService.isSendingMode();
	}

	/**
	 * Unlike share, this attaches a reporter directly to an already known TransferUnit.
	 */
	public int registerTransferUnitProgressReporter(TransferUnitProgressReporter transferUnitProgressReporter, TransferUnit tu) {
		return uiReporter.registerTransferUnitProgressReporter(transferUnitProgressReporter, tu);
	}

	public void unregisterTransferUnitProgressReporter(int tuprogressReporterId) {
		uiReporter.unregisterTransferUnitProgressReporter(tuprogressReporterId);
	}

	public int registerSendingModeListener(SendingModeListener listener) {
		return uiReporter.registerSendingModeListener(listener);
	}

	public void unregisterSendingModeListener(int id) {
		uiReporter.unregisterSendingModeListener(id);
	}

	public void cancelIncomingTransfer(Transfer transfer) throws ServiceNotReadyException {
		if (!serviceReady()) {
			throw new ServiceNotReadyException();
		}
		quabeFenService.cancelIncomingTransfer(transfer);
	}

	public int registerTransferUnitChangeListener(TransferUnitChangeListener listener) {
		return uiReporter.registerTransferUnitChangeListener(listener);
	}

	public void unregisterTransferUnitChangeListener(int id) {
		uiReporter.unregisterTransferUnitChangeListener(id);
	}

}
