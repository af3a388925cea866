/*
 * Checks that share targets are connected, supplying the device messages the base checker joins
 * into its error; OFFLINE devices get a specific message, other states a generic one.
 */
package com.allaza.quabefen.network.backendinterfaces.transfer.checks;

import quabefen.allaza.at.quabefen.db.Device;

import java.util.List;

public class DeviceStatusChecker extends NetworkedEntityStatusChecker<Device>
{
    public DeviceStatusChecker(List<Device> devicesToCheck)
    {
        super(devicesToCheck);
    }

    @Override
    protected void setNullErrorMessage()
    {
        errorMessage = "null pointer: devices for setTargets() must be a List<Device>";
    }

    @Override
    protected void setEmptyErrorMessage()
    {
        errorMessage = "no targets choosen, list was empty";
    }

    @Override
    protected boolean isEntityOk(Device device)
    {
        return device.isConnected();
    }

    @Override
    protected void setErrorMessage(Device device)
    {
        if(device.getState() == Device.DeviceStates.OFFLINE)
            errorMessage = "target devices to share to are offline";
        else
            errorMessage = "unknown error";
    }

    /**
     * The base calls this only for a state not yet recorded, so an offline device then one in
     * another state yields "target devices to share to are offline and unknown error".
     */
    @Override
    protected void addToErrorMessage(Device device)
    {
        if(device.getState() == Device.DeviceStates.OFFLINE)
            errorMessage += " and target devices to share to are offline";
        else
            errorMessage += " and unknown error";
    }
}
