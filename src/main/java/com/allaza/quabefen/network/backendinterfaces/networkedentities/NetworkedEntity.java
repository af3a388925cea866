/*
 * Lets status checkers read an entity's state and compare states to group errors.
 */
package com.allaza.quabefen.network.backendinterfaces.networkedentities;

public interface NetworkedEntity {
    public <T extends NetworkedState> T getState();
}
