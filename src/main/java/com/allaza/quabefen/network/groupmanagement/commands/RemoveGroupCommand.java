/*
 * Drops a lost group from ConnectionMapping by the name under Constants.GROUP_NAME. It makes no
 * bus call, since the listener invokes it after the group is already lost.
 */
package com.allaza.quabefen.network.groupmanagement.commands;

import android.os.Bundle;

import com.allaza.quabefen.network.ConnectionMapping;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;
import com.allaza.quabefen.utils.Constants;

public class RemoveGroupCommand extends GroupManagerCommand {

    public RemoveGroupCommand(GroupManagerHandler groupManagerHandler){
        super(groupManagerHandler);
    }

    @Override
    public void execute(Bundle data) {
        String groupName = data.getString(Constants.GROUP_NAME);
        ConnectionMapping.getInstance().removeGroup(groupName);
    }
}
