/*
 * Does the same as the legacy scanner on BluetoothLeScanner. init fetches the scanner, startScan
 * records the consumer and starts scanning, and each ScanResult is flattened into device, RSSI and
 * the advertisement's raw bytes for ScanResultCallback. The single instance is shared by all
 * callers, so the last consumer given wins.
 */
package com.melrelix.modulekit.scan;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * Scanner for API 21 and up, on BluetoothLeScanner.
 */
public class LollipopBleScanner {

    private static LollipopBleScanner instance;
    private final Context context;
    private BluetoothLeScanner scanner;
    private ScanResultCallback callback;

    /**
     * Kept as one instance because stopScan must be given the same callback that startScan
     * registered.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (callback != null) {
                // A result can come without a scan record; the consumer then gets null instead of
                // bytes.
                callback.onDeviceScanned(result.getDevice(), result.getRssi(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        }
    };

    private LollipopBleScanner(Context context) {
        // The application context is stored so the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized LollipopBleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new LollipopBleScanner(context);
        }
        return instance;
    }

    /**
     * The scanner is null while Bluetooth is off; startScan and stopScan then do nothing.
     */
    public void init() {
        scanner = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
    }

    public void startScan(ScanResultCallback callback) {
        // The consumer is swapped even when the scanner is null and nothing starts.
        this.callback = callback;
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }
}
