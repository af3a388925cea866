/*
 * Checked exception thrown by the guarded methods of SharingInitiator while the network service is
 * not bound; the no-argument constructor supplies ERR_MSG_SERVICE_NOT_READY as the message.
 */
package com.allaza.quabefen.network.backendinterfaces.exception;

public class ServiceNotReadyException extends Exception {
	
	public static final String ERR_MSG_SERVICE_NOT_READY = "Service is not ready yet.";
	
	public ServiceNotReadyException() {
        super(ERR_MSG_SERVICE_NOT_READY);
    }
	
	public ServiceNotReadyException(final String detailMessage) {
        super(detailMessage);
    }
    
    public ServiceNotReadyException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    public ServiceNotReadyException(final Throwable throwable) {
        super(throwable);
    }

}
