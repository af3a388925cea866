/*
 * A process-wide singleton registry of network connections that reports changes through
 * java.util.Observable. Joined groups and peers share one map, keyed by group name or by peer id,
 * and a second map links each connected Device to the same Connection objects. The own hosted
 * group is tracked separately, and its presence means sending mode. Every public method except
 * getInstance holds connectionLock. Most changes push an ObserverNotification carrying an EVENT
 * and a GroupInfo or Device; clearConnections sends none. Observers run on the calling thread
 * while the lock is held.
 */
package com.allaza.quabefen.network;

import android.util.Log;

import quabefen.allaza.at.quabefen.db.Device;

import com.allaza.quabefen.data.DataManager;
import com.allaza.quabefen.network.remoteinterface.NetworkObjectProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.alljoyn.bus.Status;

public class ConnectionMapping extends Observable {

    /**
     * addJoinedGroup keys entries by group name and addPeerConnection by peer id, so a lookup must
     * use the key the entry was stored under: removePeer searches by peer id, removeGroup and
     * leaveGroup by group name.
     */
    private Map<String, Connection> connections;

    /**
     * Filled only by addPeerConnection; each value is also held in connections.
     */
    private Map<Device, Connection> connectedDevices;

    /**
     * groupName, peerId, status
     */
    private GroupInfo ownGroup;

    private static ConnectionMapping instance;

    /**
     * Prevents concurrent access to ConnectionMapping methods
     */
    private Object connectionLock;

    private ConnectionMapping() {
        ownGroup = null;
        connections = new HashMap<String, Connection>();
        connectedDevices = new HashMap<Device, Connection>();
        connectionLock = new Object();
    }

    public static ConnectionMapping getInstance() {
        // Creation runs inside the class monitor, so concurrent first calls build only one
        // instance.
        synchronized (ConnectionMapping.class){
            if(instance == null) {
                instance = new ConnectionMapping();
            }
        }

        return instance;
    }


    public void addJoinedGroup(String groupName, String peerId, Status status) {
        synchronized (connectionLock) {
            Connection c = new Connection(groupName, peerId, status);
            // Any existing entry under the same group name is replaced.
            connections.put(groupName, c);
            notifyObservers(new ObserverNotification(EVENT.JOIN_GROUP, c.getGroupInfo()));
        }
    }

    public List<Device> getConnectedDevices() {
        synchronized (connectionLock) {
            // Returns a copy, so callers can iterate it without holding the lock.
            return new ArrayList<Device>(connectedDevices.keySet());
        }
    }

    public void setOwnGroup(String groupName, Status status) {
        synchronized (connectionLock) {
            // The own group has no peer id; while ownGroup is non-null, isSendingMode returns
            // true.
            this.ownGroup = new GroupInfo(groupName, null, status);
            notifyObservers(new ObserverNotification(EVENT.CREATE_GROUP, ownGroup));
        }
    }

    public void removeGroup(String groupName) {
        synchronized (connectionLock) {
            // An unknown group name is ignored and sends no event.
            if(connections.containsKey(groupName)){

                Connection c = connections.get(groupName);
                connections.remove(groupName);
                // Observers are told before the device is dropped from connectedDevices. Since the
                // lock is reentrant on this thread, a callback that calls getConnectedDevices
                // still sees that device.
                notifyObservers(new ObserverNotification(EVENT.REMOVE_GROUP, c.getGroupInfo()));

                Device d = c.getDevice();
                if(d != null) {
                    connectedDevices.remove(d);
                }
            }
        }
    }

    public boolean containsGroupHost(String groupName, String peerId){
        synchronized (connectionLock) {
            boolean contains = false;

            // Always false while hosting an own group. Otherwise, for a joined "g1" with peer
            // "p1", ("g1","p1") gives true and ("g1","p2") gives false.
            if(!isSendingMode() && connections.containsKey(groupName)) {
                Connection c = connections.get(groupName);

                contains = c.getPeerId().equals(peerId);
            }

            return contains;
        }
    }

    public void removePeer(String peerId) {
        synchronized (connectionLock) {
            // Searched by peer id, so only entries stored by addPeerConnection match.
            if(connections.containsKey(peerId)) {
                Connection c = connections.get(peerId);
                Device d = c.getDevice();

                connections.remove(peerId);


                // REMOVE_PEER is sent only when a device was attached; a connection without a
                // device is removed silently.
                if(d != null) {
                    connectedDevices.remove(c.getDevice());
                    notifyObservers(new ObserverNotification(EVENT.REMOVE_PEER, d));
                }
            }
        }
    }

    /**
     * Empties both maps without notifying observers and leaves ownGroup untouched.
     */
    public void clearConnections() {
        synchronized (connectionLock) {
            connections.clear();
            connectedDevices.clear();
        }
    }

    public Connection getConnection(String deviceUuid) {
        synchronized (connectionLock) {


            Connection c = null;

            // The uuid is resolved to a Device through DataManager first; the result is null if
            // the uuid is unknown or that device has no connection.
            Device d = DataManager.getInstance().getDevice(deviceUuid);
            if(d != null) {
                c = connectedDevices.get(d);
            }

            return c;
        }
    }

    /**
     * Writes each connected device's uuid and peer id to the debug log.
     */
    private void printConnectedDevices(){
        Connection c;
        for (Iterator<Connection> iter = connectedDevices.values().iterator(); iter.hasNext();) {
            c = iter.next();
            Log.d("CONN TEST", "device: " + c.getDevice().getUuid() + " peerId: " + c.getPeerId());
        }
    }

    public NetworkObjectProxy getProxy(String deviceUuid) {
        synchronized (connectionLock) {
            // The nested call takes connectionLock again, which Java allows because monitors are
            // reentrant.
            Connection c = getConnection(deviceUuid);
            NetworkObjectProxy p = null;

            if(c != null) {
                p = c.getProxy();
            }

            return p;
        }
    }

    public void destroyOwnGroup(Status status) {
        synchronized (connectionLock) {

            // With no own group this does nothing and sends no event.
            if(ownGroup != null) {
                ownGroup.setStatus(status);

                // Observers get the GroupInfo with the new status before the field is cleared, so
                // isSendingMode is still true during their callback.
                notifyObservers(new ObserverNotification(EVENT.DESTROY_GROUP, ownGroup));

                ownGroup = null;
            }
        }
    }

    public void leaveGroup(String groupName, Status status) {
        synchronized (connectionLock) {

            if(connections.containsKey(groupName)) {

                Connection c = connections.get(groupName);
                // The status is stored before notifying, so observers see how the leave ended.
                c.setStatus(status);

                // HashMap accepts a null key, so a connection without a device passes through here
                // harmlessly.
                connectedDevices.remove(c.getDevice());
                connections.remove(groupName);

                notifyObservers(new ObserverNotification(EVENT.LEAVE_GROUPS, c.getGroupInfo()));
            }
        }
    }

    public boolean isSendingMode() {
        synchronized (connectionLock) {
            return ownGroup != null;
        }
    }

    public void addPeerConnection(String groupName, String peerId, NetworkObjectProxy proxy, Device d) {

        synchronized (connectionLock) {
            Connection c = null;

            // Reuses a joined-group connection when one exists, so the proxy and device attach to
            // it; otherwise a new one is made with status OK.
            if(connections.containsKey(groupName)) {
                c = connections.get(groupName);
            } else {
                c = new Connection(groupName, peerId, Status.OK);
            }

            c.setPeerId(peerId);
            c.setStatus(Status.OK);
            c.setProxy(proxy);
            c.setDevice(d);

            // Stored under the peer id, while any group-name entry stays too. After joining "g1"
            // via "p1" and then adding peer "p1", both "g1" and "p1" map to the same Connection,
            // and removePeer("p1") removes only the "p1" key.
            connections.put(peerId, c);
            connectedDevices.put(d, c);

            notifyObservers(new ObserverNotification(EVENT.ADD_PEER, d));
        }
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged was called first, and it clears
     * that flag after each notification, so every event needs this pair.
     */
    private void notifyObservers(ObserverNotification event) {
        setChanged();
        super.notifyObservers(event);
    }
}
