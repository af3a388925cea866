// Stand-in for AllJoyn's file transfer UnannouncedFileRequestListener (not served by any registry): asked whether a peer may request files not announced (no peer of this app does).
package org.alljoyn.cops.filetransfer.listener;

public interface UnannouncedFileRequestListener {
    boolean allowUnannouncedFileRequests(String peerId);
}
