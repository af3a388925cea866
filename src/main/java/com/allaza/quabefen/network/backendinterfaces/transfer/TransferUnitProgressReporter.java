package com.allaza.quabefen.network.backendinterfaces.transfer;

import quabefen.allaza.at.quabefen.db.Transfer;

import java.util.List;

public abstract class TransferUnitProgressReporter implements ProgressReporter
{
	/**
	 * -1 marks a reporter not yet bound to a TransferUnit.
	 */
	private long transferUnitId;
	
	protected TransferUnitProgressReporter()
	{
		transferUnitId = -1;
	}
	
	protected TransferUnitProgressReporter(long transferId)
	{
		this.transferUnitId = transferId;
	}
	
	public long getTransferUnitId()
	{
		return transferUnitId;
	}
	
	public void setTransferUnitId(long transferId)
	{
		this.transferUnitId = transferId;
	}
	
	/**
	 * overwrite and build your own logic
	 * will be called once all receivers of one TransferUnit acknowledged a finished transfer.
	 */
	public abstract void transferDidFinishForAllDevices(List<Transfer> transfers);
	
	/**
	 * overwrite to handle Sending. because Transfer has receive logic only. will get
	 * called every time when some receiving device acknowledges packets of the sending [file]
	 */
	public abstract void transferSendingProgressUpdate(long packetSent, long totalPackets);
	
}
