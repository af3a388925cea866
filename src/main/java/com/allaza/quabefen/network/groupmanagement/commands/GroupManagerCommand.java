/*
 * Base for the group commands; it holds the GroupManagerHandler through which each command reaches
 * the peer group manager and posts follow-up requests.
 */
package com.allaza.quabefen.network.groupmanagement.commands;

import com.allaza.quabefen.network.Command;
import com.allaza.quabefen.network.groupmanagement.GroupManagerHandler;

public abstract class GroupManagerCommand extends Command {
    /**
     * Set by the constructor; initGroupCommands passes the handler itself.
     */
    protected  GroupManagerHandler groupManagerHandler;

    public GroupManagerCommand(GroupManagerHandler groupManagerHandler){
        super();
        this.groupManagerHandler = groupManagerHandler;
    }

    public GroupManagerHandler getGroupManagerHandler(){
        return groupManagerHandler;
    }

    public void setGroupManagerHandler(GroupManagerHandler groupManagerHandler){
        this.groupManagerHandler = groupManagerHandler;
    }

}
