/*
 * Leaves every group the peer group manager lists as joined and reports each result to
 * ConnectionMapping. With no joined groups nothing happens.
 */
package com.allaza.quabefen.network.groupmanagement.commands;

import android.os.Bundle;
import android.util.Log;

import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;

import java.util.List;

import org.alljoyn.bus.Status;
import org.alljoyn.cops.peergroupmanager.PeerGroupManager;

public class LeaveGroupsCommand extends GroupManagerCommand {

    public LeaveGroupsCommand(GroupManagerHandler groupManagerHandler){
        super(groupManagerHandler);
    }

    @Override
    public void execute(Bundle data) {

        PeerGroupManager pgm = getGroupManagerHandler().getPeerGroupManager();
        // The list is read once before leaving, and each group is left and recorded in turn, even
        // after an earlier leave returned a failure status.
        List<String> joinedGroups = pgm.listJoinedGroups();
        for(String groupName : joinedGroups) {
            Status status = pgm.leaveGroup(groupName);
            ConnectionMapping.getInstance().leaveGroup(groupName, status);
            Log.d("AS_Network", "leave group " + groupName + " with status " + status);
        }
    }
}
