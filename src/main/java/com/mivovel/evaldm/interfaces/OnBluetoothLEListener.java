/*
 * Receives heart-rate values and connection status text through two callbacks.
 */
package com.mivovel.evaldm.interfaces;

public interface OnBluetoothLEListener {
    void onHeartRate(int heartRate);
    void onConnection(String status);
}
