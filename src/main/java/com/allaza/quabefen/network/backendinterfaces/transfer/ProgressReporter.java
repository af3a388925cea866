/*
 * Callbacks for each stage of a transfer, from request and answer through progress to finish,
 * cancel, timeout or failure.
 */
package com.allaza.quabefen.network.backendinterfaces.transfer;

import quabefen.allaza.at.quabefen.db.Transfer;

public interface ProgressReporter
{
    public void transferWasRequested(Transfer transfer);

    public void transferWasAnswered(Transfer transfer, boolean accept);

    public void transferWillBegin(Transfer transfer);

    public void transferWasCanceled(Transfer transfer);

    /**
     * Progress arrives as two raw byte counts, not a computed fraction.
     */
    public void transferProgressUpdate(Transfer transfer, long bytesDone, long bytesTotal);

    public void transferDidFinish(Transfer transfer);

    public void transferTimedOut(Transfer transfer);

    public void transferFailed(Transfer transfer);
}
