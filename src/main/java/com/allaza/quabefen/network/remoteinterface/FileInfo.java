package com.allaza.quabefen.network.remoteinterface;

import java.io.Serializable;

/**
 * One file of a transmission request; the fields follow the bus signature (stis).
 */
public class FileInfo implements Serializable {
    public String fileName;
    public long fileSize;
    public int fileType;
    public String fileHash;
}
