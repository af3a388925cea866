package com.allaza.quabefen.wifi;

/**
 * A device found in a scan of the hotspot's clients.
 */
public class ClientScanResult {
    private final String device;

    public ClientScanResult(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }
}
