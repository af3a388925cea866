/*
 * Joins a discovered group through the peer group manager and records the group and the join
 * status in ConnectionMapping. It does nothing while in sending mode.
 */
package com.allaza.quabefen.network.groupmanagement.commands;

import android.os.Bundle;
import android.util.Log;

import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;
import com.allaza.quabefen.utils.Constants;

import org.alljoyn.bus.Status;
import org.alljoyn.cops.peergroupmanager.PeerGroupManager;

public class JoinGroupCommand extends GroupManagerCommand {

    public JoinGroupCommand(GroupManagerHandler groupManagerHandler){
        super(groupManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        String groupName = data.getString(Constants.GROUP_NAME);
        // In sending mode, advertised names found by the listener are dropped without joining.
        if(!ConnectionMapping.getInstance().isSendingMode()) {
            PeerGroupManager pgm = getGroupManagerHandler().getPeerGroupManager();
            Status status = pgm.joinGroup(groupName);
            String hostId = "";
            // The status is recorded whether the join succeeded or not, so ConnectionMapping
            // decides how to treat it.
            ConnectionMapping.getInstance().addJoinedGroup(groupName, hostId, status);
            Log.d("AS_Network", "join group " + groupName + " with host " + hostId + " and status " + status);
        }
    }
}
