package com.allaza.quabefen.network.backendinterfaces.exception;

import com.allaza.quabefen.network.backendinterfaces.networkedentities.NetworkedEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Is thrown when conditions are not fulfilled for the FileSender class.
 *
 */
public class FileSenderException extends Exception {

	public static final String ERR_MSG_DEVICE_CHOOSER_NOT_SET = "No DeviceChooser set.";
	public static final String ERR_MSG_NO_FILES_TO_SEND = "no files to send";
	public static final String ERR_MSG_CONNECTOR = " and ";
	public static final String ERR_MSG_NO_TARGET_DEVICES = "no targets choosen, list was empty";
	public static final String ERR_MSG_DEVICE_OFFLINE = "target devices to share to are offline";
	public static final String ERR_MSG_FILES_INVALID = "files to share invalid";
	public static final String ERR_MSG_FILES_NOT_FOUND = "files to share not found";
	public static final String ERR_MSG_UNKNOWN = "unknown error";
	public static final String ERR_MSG_SEND_WITHOUT_TARGETS = "No target devices set.";
	public static final String ERR_MSG_NO_PROGRESS_REPORTER = "ProgressReporter is null.";
	public static final String ERR_MSG_FILES_NULL = "null pointer: files for FileSender must be a List<File>";
	public static final String ERR_MSG_DEVICES_NULL = "null pointer: devices for setTargets() must be a List<Device>";

	/**
	 * Filled only through addErroneousEntities; holds entities of any kind, not only files.
	 */
	private List<NetworkedEntity> erroneousFiles;
	private List<NetworkedEntity> validFiles;

	/**
	 * Creates a new file sender exception.
	 */
	public FileSenderException() {
		super();
		// Every constructor calls init, so both lists are never null and start empty.
		init();
	}

	/**
	 * Creates a new file sender exception instance with a specific error message.
	 *
	 * @param detailMessage The detailed error message.
	 */
	public FileSenderException(final String detailMessage) {
		super(detailMessage);
		init();
	}

	/**
	 * Creates a new file sender exception instance using the default parameters for its super class.
	 *
	 * @param detailMessage Detail message of the exception.
	 * @param throwable The cause.
	 */
	public FileSenderException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
		init();
	}

	/**
	 * Creates a new file sender exception from another throwable.
	 *
	 * @param throwable The throwable where the exception is being derived from.
	 */
	public FileSenderException(final Throwable throwable) {
		super(throwable);
		init();
	}

	private void init() {
		erroneousFiles = new ArrayList<NetworkedEntity>();
		validFiles = new ArrayList<NetworkedEntity>();
	}

	public void addErroneousEntities(List<NetworkedEntity> entities) {
		// Adds to the existing contents, so calling it repeatedly accumulates entries. A null
		// argument throws.
		erroneousFiles.addAll(entities);
	}

	public List<NetworkedEntity> getErroneousEntities() {
		// Returns the live list, so changes by callers show up in this exception.
		return erroneousFiles;
	}

	public void addValidEntities(List<NetworkedEntity> entities) {
		validFiles.addAll(entities);
	}

	public List<NetworkedEntity> getValidEntities() {
		// Returns the live list, as getErroneousEntities does.
		return validFiles;
	}

}
