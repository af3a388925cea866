/*
 * An Android service that clients both bind to and start. It owns two background HandlerThreads,
 * one for group management and one for file transfer, and forwards each QuabeFenService call to
 * the handler object for that area. Clients reach it through QuabeFenBinder.getService. onCreate
 * links the two handlers to each other before any call can arrive, and onDestroy disconnects both
 * before stopping their threads.
 */
package com.allaza.quabefen.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.Transfer;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.quabefen.db.Transmittable;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.network.backendinterfaces.transfer.ShareCallback;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;

import java.util.ArrayList;
import java.util.List;

public class NetworkService extends Service implements QuabeFenService {

    /**
     * Binder object which provides access to the public methods of a service
     */
    private final IBinder mBinder = new QuabeFenBinder();

    /**
     * Both handlers are created in onCreate and are null before it runs.
     */
    private FileManagerHandler fileMgr;
    private GroupManagerHandler groupMgr;
    private HandlerThread groupThread;
    private HandlerThread fileThread;

    /**
     * Returning the outer instance directly works for clients in the same process.
     */
    public class QuabeFenBinder extends Binder {

        public QuabeFenService getService() {
            return NetworkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same binder.
        return mBinder;
    }

    public void onCreate() {
        groupThread = new HandlerThread("QuabeFenGroupThread", Thread.NORM_PRIORITY);
        // Each thread is started before getLooper is called, because getLooper returns null for a
        // thread that has not been started.
        groupThread.start();
        fileThread = new HandlerThread("QuabeFenFileSharingThread", Thread.NORM_PRIORITY);
        fileThread.start();
        groupMgr = new GroupManagerHandler(groupThread.getLooper());
        fileMgr = new FileManagerHandler(fileThread.getLooper());

        // Each handler holds a reference to the other, so both must exist before either is linked.
        groupMgr.initGroupManager(fileMgr);
        fileMgr.setPeerGroupManager(groupMgr);
    }


    public void onDestroy() {
        // Both handlers are disconnected while their threads are still running; the loopers stop
        // afterwards.
        fileMgr.disconnect();
        groupMgr.disconnect();

        // quitSafely, available from API level 18, lets messages already due finish before the
        // looper stops, while quit on older versions drops all pending messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            fileThread.quitSafely();
            groupThread.quitSafely();
        } else {
            fileThread.quit();
            groupThread.quit();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, redelivering a
        // null intent; the intent is not used here anyway.
        return START_STICKY;
    }

    @Override
    public void createGroup() {
        groupMgr.createGroup();
    }

    @Override
    public void destroyGroup() {
        groupMgr.destroyGroup();
    }

    @Override
    public boolean isSendingMode() {
        return groupMgr.isSendingMode();
    }


    @Override
    public void requestTransmission(List<TypedFile> files, ArrayList<Device> sessionHosts, ShareCallback shareCallback) {
        // sessionHosts is the list of receivers for the requested files.
        fileMgr.requestTransmission(files, sessionHosts, shareCallback);
    }

    @Override
    public void acceptTransmissionRequest(Transfer transfer, List<Transmittable> units) {
        fileMgr.acceptTransmissionRequest(transfer, units);
    }

    @Override
    public void declineTransmissionRequest(Transfer transfer) {
        fileMgr.declineTransmissionRequest(transfer);
    }

    @Override
    public void cancelTransmission(TransferUnit tu) {
        fileMgr.cancelTransmission(tu);
    }

    @Override
    public void cancelTransmission(Transfer transfer) {
        fileMgr.cancelTransmission(transfer);
    }

    @Override
    public void cancelOutgoingTransfers() {
        fileMgr.cancelOutgoingTransfers();
    }

    @Override
    public void cancelIncomingTransfer(Transfer transfer) {
        fileMgr.cancelIncomingTransfer(transfer);
    }


    public void disconnect() {
    }
}
