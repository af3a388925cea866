// Stand-in for AllJoyn's PeerGroupListener (not served by any registry): what the peer group
// manager stand-in in stubs/ reports about names and groups; override what you need.
package org.alljoyn.cops.peergroupmanager;

public class PeerGroupListener {

    public void foundAdvertisedName(String groupName, short transport) {
    }

    public void lostAdvertisedName(String groupName, short transport) {
    }

    public void peerAdded(String peerId, String groupName, int numParticipants) {
    }

    public void peerRemoved(String peerId, String groupName, int numParticipants) {
    }

    public void groupLost(String groupName) {
    }
}
