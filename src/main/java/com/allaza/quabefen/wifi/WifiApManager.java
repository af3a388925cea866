package com.allaza.quabefen.wifi;

/**
 * The device's Wi-Fi hotspot; the share screen keeps a reference but uses none of it yet.
 */
public class WifiApManager {
}
