/*
 * One type combining the group and file management contracts; NetworkService implements it and
 * returns it to bound clients through its binder.
 */
package com.allaza.quabefen.network;

public interface QuabeFenService extends QuabeFenGroupMgmt, QuabeFenFileMgmt { }
