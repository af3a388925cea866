package com.allaza.quabefen.network.backendinterfaces;

import quabefen.allaza.at.quabefen.db.Device;
import quabefen.allaza.at.quabefen.db.TransferUnit;
import quabefen.allaza.at.filebrowser.TypedFile;

import com.allaza.quabefen.network.backendinterfaces.exception.FileSenderException;
import com.allaza.quabefen.network.backendinterfaces.exception.ServiceNotReadyException;
import com.allaza.quabefen.network.backendinterfaces.transfer.DeviceChooser;
import com.allaza.quabefen.network.backendinterfaces.transfer.ProgressReporter;
import com.allaza.quabefen.network.backendinterfaces.transfer.checks.DeviceStatusChecker;

import java.util.List;

/**
 * Is used for sending process. Thus sending related activities pursued with this class.
 *
 */
public class FileSender {

	/**
	 * Never assigned in this class.
	 */
	private TransferUnit transferUnit;

	/**
	 * Null until set through the constructor or setFiles.
	 */
	List<TypedFile> files = null;
	DeviceChooser deviceChooser = null;
	ProgressReporter progressReporter = null;
	List<Device> connectedDevices = null;
	SharingInitiator sharingInitiator = SharingInitiator.getInstance();

	/**
	 * Initializes an instance of the FileSender class.
	 */
	public FileSender() {
	}

	/**
	 * Initializes an instance of the FileSender class for a list of {@code TypedFile} objects
	 * .
	 *
	 * @param files
	 *            A list of {@code TypedFile} objects.
	 */
	public FileSender(List<TypedFile> files) {
		this();
		this.files = files;
	}

	/**
	 * Starts the sending mode of the sharing service.
	 *
	 * @throws FileSenderException
	 *             when no device chooser is set
	 * @throws ServiceNotReadyException
	 */
	public void startSendingMode() throws FileSenderException, ServiceNotReadyException {
		// Without a chooser this fails before the service is asked anything, so the readiness
		// check runs only once a chooser is set.
		if (deviceChooser == null) {
			throw new FileSenderException(FileSenderException.ERR_MSG_DEVICE_CHOOSER_NOT_SET);
		}

		// Goes through the singleton directly, not the sharingInitiator field; both refer to the
		// same instance.
		SharingInitiator.getInstance().startSendingMode();
	}

	/**
	 * Gets the list of files to be sent to the target devices.
	 *
	 * @return A list of {@code TypedFile} objects.
	 */
	public List<TypedFile> getFiles() {
		return files;
	}

	/**
	 * Sets the {@code TypedFile} objects to be sent and checks them.
	 *
	 * @param files
	 * @throws FileSenderException
	 */
	public void setFiles(List<TypedFile> files) throws FileSenderException {
		// Files are stored before checkFiles runs, so they stay set even if the check throws.
		this.files = files;
		checkFiles(files);
	}
	
	/**
	 * Currently throws nothing, so any list, including null or empty, is accepted.
	 */
	private void checkFiles(List<TypedFile> files) throws FileSenderException {
		//TODO: Check files here and throw FileSenderException if any file
		//for which isFile() returns false is passed.
	};

	/**
	 * Gets the target devices to send files.
	 *
	 * @return A list of {@code Device} objects.
	 */
	public List<Device> getTargets() {
		return connectedDevices;
	}

	/**
	 * Sets the {@code Device} objects to send to, after checking their status.
	 *
	 * @param connectedDevices
	 *            A list of {@code Device} objects.
	 * @throws FileSenderException
	 *             if the device status check finds errors
	 */
	public void setTargets(List<Device> connectedDevices) throws FileSenderException {
		// The check runs before assignment, so a rejected list never replaces the targets already
		// set.
		checkTargets(connectedDevices);
		this.connectedDevices = connectedDevices;
	}

	private void checkTargets(List<Device> connectedDevices) throws FileSenderException {
		DeviceStatusChecker checker = new DeviceStatusChecker(connectedDevices);
		checker.check();

		if (checker.areErrorsFound()) {
			// Throws the exception the checker builds from its own findings, not one created here.
			throw checker.createException();

		}
	}

	/**
	 * Gets the progress reporter to get progress state notifications.
	 *
	 * @return A {@code ProgressReporter} object implementation.
	 */
	public ProgressReporter getProgressReporter() {
		return progressReporter;
	}

	/**
	 * Sets the ProgressReporter implementation to be used for updates about the progress when sending files.
	 *
	 * @param progressReceiver
	 *            Interface {@code ProgressReporter} implementation.
	 * @throws FileSenderException
	 *             if the given ProgressReporter is null
	 */
	public void setProgressReporter(ProgressReporter progressReceiver) throws FileSenderException {
		// Null is refused at once, so getProgressReporter returns null only when no reporter was
		// ever set.
		if (progressReceiver == null) {
			throw new FileSenderException(FileSenderException.ERR_MSG_NO_PROGRESS_REPORTER);
		}
		this.progressReporter = progressReceiver;
	}

	/**
	 * Checks if all crucial properties for sending are set.
	 *
	 * @throws FileSenderException
	 */
	public void share() throws FileSenderException {
		// Only validates state; no transmission is requested from here.
		checkConditionsForSend();
	}

	private void checkConditionsForSend() throws FileSenderException {
		// Messages are joined with ERR_MSG_CONNECTOR, and the connector goes in only when the
		// message already has text. With a single condition it never applies, so the result is
		// exactly ERR_MSG_SEND_WITHOUT_TARGETS.
		String errorMessage = "";
		// Only a null target list counts here; an empty list passes this check.
		if (connectedDevices == null) {
			if (errorMessage.length() > 0) {
				errorMessage += FileSenderException.ERR_MSG_CONNECTOR;
			}
			errorMessage += FileSenderException.ERR_MSG_SEND_WITHOUT_TARGETS;
		}
		if (errorMessage.length() > 0) {
			throw new FileSenderException(errorMessage);
		}

	}

	/**
	 * Gets the instance of the device chooser interface.
	 * @return A {@code DeviceChooser} object implementation.
	 */
	public DeviceChooser getDeviceChooser() {
		return deviceChooser;
	}

	/**
	 * Sets the {@code DeviceChooser} implementation to choose the devices to send to.
	 *
	 * @param deviceChooser
	 *            An interface {@code DeviceChooser} implementation.
	 */
	public void setDeviceChooser(DeviceChooser deviceChooser) {
		this.deviceChooser = deviceChooser;
	}

}
