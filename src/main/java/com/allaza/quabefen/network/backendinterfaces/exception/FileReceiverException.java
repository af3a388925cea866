/*
 * Checked exception for failures of a receive request. The two constants are the messages for
 * accepting with a null transfer object and for a transfer that lacks its progress receiver, and
 * the constructors only pass message and cause on to Exception.
 */
package com.allaza.quabefen.network.backendinterfaces.exception;

/**
 * Thrown when FileReceiver has troubles with the request
 *
 */
public class FileReceiverException extends Exception {

	public static final String ERR_MSG_NO_TRANSFER_OBJECT = "can not call accept with transfer object = null";
	public static final String ERR_MSG_NO_PROGRESS_REPORTER_FOR_TRANSFER = "transfer object needs a SingleTransferProgressReceiver in case you are a client, to know when a transfer stopped";

	public FileReceiverException() {
	}

	public FileReceiverException(final String detailMessage) {
		super(detailMessage);
	}

	public FileReceiverException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FileReceiverException(final Throwable throwable) {
		super(throwable);
	}

}
