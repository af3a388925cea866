/*
 * Turns callbacks from the AllJoyn peer group manager into requests on GroupManagerHandler. A
 * discovered advertised name becomes a join, and peer arrivals and departures become add and
 * remove requests. A lost group becomes a group removal.
 */
package com.allaza.quabefen.network.groupmanagement;

import android.util.Log;

import org.alljoyn.cops.peergroupmanager.PeerGroupListener;

public class GroupListener extends PeerGroupListener {
    /**
     * Must be set before any callback arrives, since every forwarding callback except
     * lostAdvertisedName dereferences it.
     */
    private GroupManagerHandler groupMgr;

    public void setPeerGroupManager(GroupManagerHandler groupMgr){
        this.groupMgr = groupMgr;
    }

    @Override
    public void foundAdvertisedName(String groupName, short transport){
        groupMgr.joinGroup(groupName);
    }

    @Override
    public void lostAdvertisedName(String groupName, short transport){
        Log.d("AS_Network", "lost an advertised group name: " + groupName + " and type: " + transport);
    }

    //peer was added to a group and connected
    @Override
    public void peerAdded(String peerId, String groupName, int numParticipants){
        groupMgr.addPeer(peerId, groupName);

    }

    //peer was removed from group and disconnected from group host
    @Override
    public void peerRemoved(String peerId, String groupName, int numPeers){
       groupMgr.removePeer(peerId, groupName);

    }

    @Override
    public void groupLost(String groupName){
        groupMgr.removeGroup(groupName);
    }

}
