// Stand-in for AllJoyn's file transfer FileCompletedListener (not served by any registry): told when a received file is complete.
package org.alljoyn.cops.filetransfer.listener;

public interface FileCompletedListener {
    void fileCompleted(String filename, int statusCode);
}
