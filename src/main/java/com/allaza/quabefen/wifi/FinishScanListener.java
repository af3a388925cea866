package com.allaza.quabefen.wifi;

import java.util.ArrayList;

/**
 * Told the clients of the hotspot when a scan is done.
 */
public interface FinishScanListener {
    /**
     * Called with the clients found once a scan is done.
     */
    void onFinishScan(ArrayList<ClientScanResult> clients);
}
