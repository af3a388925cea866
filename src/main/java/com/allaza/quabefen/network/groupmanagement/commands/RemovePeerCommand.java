/*
 * Removes a departed peer's connection from ConnectionMapping, but only in sending mode; in
 * receiving mode the request is ignored.
 */
package com.allaza.quabefen.network.groupmanagement.commands;

import android.os.Bundle;
import android.util.Log;

import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;
import com.allaza.quabefen.utils.Constants;

public class RemovePeerCommand extends GroupManagerCommand {

    public RemovePeerCommand(GroupManagerHandler groupManagerHandler){
        super(groupManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        String groupName = data.getString(Constants.GROUP_NAME);
        String peerId = data.getString("PEER_ID");

        if(ConnectionMapping.getInstance().isSendingMode()) {
            // The peer is removed by id alone; the group name is only logged.
            ConnectionMapping.getInstance().removePeer(peerId);
            Log.d("AS_Network", "removed peer " + peerId + " from group " + groupName);
        }

    }
}
