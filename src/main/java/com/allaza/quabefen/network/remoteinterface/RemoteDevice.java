/*
 * Serves the local device's side of the bus interface to remote peers. Identity and profile-image
 * queries read the local Device from the DataManager singleton on every call, so they always
 * reflect its current values. Transfer calls are handed straight to the FileManagerHandler given
 * at construction, which owns the transfer state. Each transfer call then returns true.
 */
package com.allaza.quabefen.network.remoteinterface;

import quabefen.allaza.at.quabefen.db.Device;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.filetransfer.FileManagerHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.alljoyn.bus.BusException;
import org.alljoyn.bus.BusObject;

/**
 * contains some bus methods which will be called by other devices.
 * they can change the statemachine for the transfers by calling this methods
 */
public class RemoteDevice implements NetworkObjectProxy, BusObject {
    /**
     * SimpleDateFormat is not thread-safe, and bus methods may be invoked concurrently, so each use
     * holds its lock.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Receives every transfer event raised by a remote peer.
     */
    private FileManagerHandler fileManager;
    private DataManager dataMgr;

    public RemoteDevice(FileManagerHandler fileManager) {
        this.fileManager = fileManager;
        this.dataMgr = DataManager.getInstance();
    }

    @Override
    public String deviceName() throws BusException {
        // The stored name wins; when it is null or empty, the device model name is sent instead.
        Device myDevice = DataManager.getInstance().getMyDevice();
        String name = myDevice.getName();
        if (name == null || name.isEmpty())
            name = myDevice.getDeviceModelName();
        return name;
    }


    @Override
    public String deviceUUID() throws BusException {
        return DataManager.getInstance().getMyDevice().getUuid();
    }

    @Override
    public String deviceType() throws BusException {
        return DataManager.getInstance().getMyDevice().getDeviceModelName();
    }

    @Override
    public String lastProfilePictureChange() throws BusException {
        Date lastChange = DataManager.getInstance().getMyDevice().getLastPictureChange();
        synchronized (sdf) {
            // Sends an empty string when no change time is stored; otherwise the time is formatted
            // as year-month-day hour:minute:second in the default time zone.
            return lastChange == null ? "" : sdf.format(lastChange);
        }

    }

    @Override
    public int numberOfProfileImageChunks() throws BusException {
        return DataManager.getInstance().getMyDevice().getNumberOfProfileImageChunks();
    }

    @Override
    public String profileImageChunkAtIndex(int index) throws BusException {
        // The index is passed through to the Device unchanged, with no range check here.
        return DataManager.getInstance().getMyDevice().getProfileImageChunkAtIndex(index);
    }

    @Override
    public boolean requestTransmission(String deviceUUID, String transferUnitName, String transferUnitHash, FileInfo[] files) throws BusException {
        // Returns true once the handler returns; an exception from the handler propagates to the
        // bus call instead. The four handlers below follow the same pattern.
        fileManager.onTransmissionRequested(deviceUUID, transferUnitName, transferUnitHash, files);
        return true;
    }

    @Override
    public boolean acceptTransmission(String deviceUUID, String transferUnitHash, String[] filesAcceptedForSuperDrop) throws BusException {
        fileManager.onTransmissionAccepted(deviceUUID, transferUnitHash, filesAcceptedForSuperDrop);
        return true;
    }

    @Override
    public boolean declineTransmission(String deviceUUID, String transferUnitHash) throws BusException {
        fileManager.onTransmissionDeclined(deviceUUID, transferUnitHash);
        return true;
    }

    @Override
    public boolean transmissionFinished(String deviceUUID, String transferUnitHash) throws BusException {
        fileManager.onTransmissionFinished(deviceUUID, transferUnitHash);
        return true;
    }

    @Override
    public boolean cancelTransmission(String deviceUUID, String transferUnitHash) throws BusException {
        fileManager.onTransmissionCanceled(deviceUUID, transferUnitHash);
        return true;
    }

    @Override
    public boolean heartbeat() {
        // A reply of true is all the caller gets, so a successful call only shows that this object
        // answers.
        return true;
    }

    @Override
    public String profileImageHash() {
        String checksum = DataManager.getInstance().getMyDevice().getProfileImageCheckSum();
        // A missing checksum becomes an empty string, so callers always receive a string.
        if (checksum == null) {
            checksum = "";
        }
        return checksum;
    }
}
