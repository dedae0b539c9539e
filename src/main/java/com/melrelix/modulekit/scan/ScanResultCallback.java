/*
 * One scanned device with its RSSI and raw advertisement bytes, which may be null.
 */
package com.melrelix.modulekit.scan;

import android.bluetooth.BluetoothDevice;

public interface ScanResultCallback {
    void onDeviceScanned(BluetoothDevice device, int rssi, byte[] scanRecord);
}
