// Stand-in for AllJoyn's file transfer FileAnnouncementReceivedListener (not served by any registry): told of files a peer announces (no peer of this app announces any).
package org.alljoyn.cops.filetransfer.listener;

import org.alljoyn.cops.filetransfer.data.FileDescriptor;

public interface FileAnnouncementReceivedListener {
    void receivedAnnouncement(FileDescriptor[] fileList, boolean isFileIDResponse);
}
