/*
 * Holds one link to a remote peer: its GroupInfo (group name, peer id, status), the proxy for the
 * peer's remote object, and the matching Device. Peer id and status are stored inside the shared
 * GroupInfo rather than here, so setPeerId and setStatus also change the object that observers
 * receive.
 */
package com.allaza.quabefen.network;

import quabefen.allaza.at.quabefen.db.Device;

import com.allaza.quabefen.network.remoteinterface.NetworkObjectProxy;

import org.alljoyn.bus.Status;

public class Connection {

    private GroupInfo groupInfo;
    /**
     * Stays null until setProxy is called, as ConnectionMapping.addPeerConnection does.
     */
    private NetworkObjectProxy proxy;
    private Device device;

    public Connection(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public Connection(String groupName, String sender, Status status) {
        groupInfo = new GroupInfo(groupName, sender, status);
    }

    public NetworkObjectProxy getProxy() {
        return proxy;
    }

    public void setProxy(NetworkObjectProxy proxy) {
        this.proxy = proxy;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public String getPeerId() {
        return groupInfo.getPeerId();
    }

    public void setPeerId(String peerId) {
        this.groupInfo.setPeerId(peerId);
    }

    public String getGroupName() {
        return groupInfo.getGroupName();
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setStatus(Status status){
        groupInfo.setStatus(status);
    }
}
