package com.allaza.quabefen.network.backendinterfaces.transfer;

import quabefen.allaza.at.quabefen.db.Device;

/**
 * will listen on device changes: devices being added, removed or updated.
 */
public interface DeviceChooser
{
    /**
     * The three callbacks carry only the changed device, so a listener keeps its own list if it
     * needs one.
     */
    public void onDeviceAdded(Device device);
    public void onDeviceRemoved(Device device);
    public void onDeviceUpdated(Device device);
}
