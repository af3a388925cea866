/*
 * Holds shared constants: the app package name, a file timeout value, string keys for passing data
 * between components, and request codes for permission and image requests.
 */
package com.allaza.quabefen.utils;

public class Constants {
    //Package names
    public static final String APP_PACKAGE_NAME = "quabefen.allaza.at.quabefen";

    //File configs
    public static int FILE_TIMEOUT = 10000;

    //Aliases and strings
    public static String FILENAME = "FILENAME";
    /**
     * These keys are non-final, so any code can reassign them at runtime; each value equals its
     * own name.
     */
    public static String FILE_ID = "FILE_ID";
    public static String STATUS = "STATUS";
    public static String FILE_SIZE = "FILE_SIZE";
    public static String DIRECTION = "DIRECTION";
    public static String GROUP_NAME = "GROUP_NAME";
    public static String ACTION_SHARE_AGAIN = "ACTION_SHARE_AGAIN";

    //callbacks, actions and broadcast filters
    public static final String PEER_ID = "PEER_ID";
    /**
     * Each key's value equals its name, so the keys are distinct and a value can be looked up by
     * the same constant on both sides.
     */
    public static final String CALLBACK_ID = "CALLBACK_ID";
    public static final String NEW_TRANSFER_UNIT_RECEIVER = "NEW_TRANSFER_UNIT_RECEIVER";
    public static final String DEVICE = "DEVICE";
    public static final String FILES = "FILES";
    public static final String TRANSFER = "TRANSFER";
    public static final String FILE_INFOS = "FILE_INFOS";
    public static final String TRANSFER_UNIT = "TRANSFER_UNIT";
    public static final String FILETRANSFER_STATE = "FILETRANSFER_STATE";
    public static final String TRANSFER_UNIT_HASH = "TRANSFER_UNIT_HASH";
    public static final String TRANSFER_UNIT_NAME = "TRANSFER_UNIT_NAME";
    public static final String DEVICE_UUID = "DEVICE_UUID";
    public static final String FILE_HASHES = "FILE_HASHES";

    public static final String DEVICES = "DEVICES";
    public static final String TRANSFERS = "TRANSFERS";
    public static final String FINISH_EVENT = "FINISH_EVENT";

    //Permissions
    public static final int READ_IMAGE_REQUEST = 1000;
    /**
     * Seven request codes, all distinct, so a result callback can tell which request it answers.
     */
    public static final int CAMERA_REQUEST = 10001;
    public static final int READ_CONTACTS_REQUEST = 10003;
    public static final int WRITE_TXT_FILE_REQUEST = 10004;
    public static final int READ_FILE_REQUEST = 10005;
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST = 10006;
    public static final int READ_EXTERNAL_STORAGE_REQUEST = 10007;
    /**
     * Key under which transmittable items are passed.
     */
    public static final String TRANSMITTABLES = "TRANSMITTABLES";


}
