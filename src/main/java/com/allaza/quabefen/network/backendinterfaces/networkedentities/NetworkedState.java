/*
 * Marker type for entity states, which checkers compare with == to spot repeated errors.
 */
package com.allaza.quabefen.network.backendinterfaces.networkedentities;

public interface NetworkedState {
}
