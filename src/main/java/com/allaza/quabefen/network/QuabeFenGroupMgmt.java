package com.allaza.quabefen.network;

/**
 * Interface to AllJoyn Group Management
 * Provides methods to instruct a Service Provider to
 * a) create a new Group,
 * b) destroy a group
 * and check a Service Provider's role
 */
public interface QuabeFenGroupMgmt {

    /**
     * Creates a new group
     */
    void createGroup();

    /**
     * Destroys the own group
     */
    void destroyGroup();

    /**
     * Check if the service is able to share
     *
     * @return false if service is not able to share
     */
    boolean isSendingMode();
}
