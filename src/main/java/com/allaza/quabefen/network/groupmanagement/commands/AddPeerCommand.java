/*
 * Handles a newly added peer. When the peer should be connected, it fetches the peer's
 * "/FileTransfer" remote object and reads its device identity. It then stores the device locally,
 * records the connection in ConnectionMapping and queues a profile image update. Remote call
 * failures are caught and logged.
 */
package com.allaza.quabefen.network.groupmanagement.commands;

import android.os.Bundle;
import android.util.Log;

import quabefen.allaza.at.quabefen.db.Device;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.groupmanagement.GroupListener;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;
import com.allaza.quabefen.network.remoteinterface.NetworkObjectProxy;
import com.allaza.quabefen.utils.Constants;

import org.alljoyn.bus.BusException;

public class AddPeerCommand extends GroupManagerCommand {

    public AddPeerCommand(GroupManagerHandler groupManagerHandler){
        super(groupManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        String groupName = data.getString(Constants.GROUP_NAME);
        String peerId = data.getString("PEER_ID");

        try{
            String hostId = getGroupManagerHandler().getPeerGroupManager().getGroupHostPeerId(groupName);
            // In receiving mode only the group host is connected: with host "B", peer "A" is
            // ignored and peer "B" continues. In sending mode, or when either id is null, the peer
            // continues.
            if(!ConnectionMapping.getInstance().isSendingMode() &&
                    peerId != null && hostId != null && !peerId.equals(hostId)) {
                Log.d(GroupListener.class.getName(), "ignore client with group name: " + groupName);
            } else {
                NetworkObjectProxy proxy = getGroupManagerHandler().getPeerGroupManager().getRemoteObjectInterface(peerId, groupName, "/FileTransfer", NetworkObjectProxy.class);
                if(proxy != null) {
                    Device d = getDeviceData(proxy);
                    // Skips a peer that reports this device's own UUID, so no connection to itself
                    // is recorded.
                    if (!d.getUuid().equals(DataManager.getInstance().getMyDevice().getUuid())) {
                        ConnectionMapping.getInstance().addPeerConnection(groupName, peerId, proxy, d);
                        // Posted to the handler, so the image download runs after this command
                        // finishes.
                        getGroupManagerHandler().updateProfileImageAsync(d);
                        Log.d("AS_Network", "add peer " + peerId + " to group " + groupName);
                    }
                }
            }
        } catch(BusException e) {
            e.printStackTrace();
            Log.d("AS_Network", "add peer " + peerId + " to group " + groupName + " failed");

        }
    }

    /**
     * Reuses a stored device with the remote UUID if one exists and overwrites its name, then
     * persists and refreshes it. A BusException from either remote read aborts before anything is
     * stored.
     */
    private Device getDeviceData(NetworkObjectProxy proxy) throws BusException {
        DataManager dm = DataManager.getInstance();
        String uuid = proxy.deviceUUID();
        String deviceName = proxy.deviceName();
        Device d = dm.getDevice(uuid);
        if(d == null) {
            d = new Device();
        }
        d.setName(deviceName);
        d.setUuid(uuid);
        dm.insertOrReplaceDevice(d);
        d.refresh();

        return d;
    }
}
