/*
 * Wraps the pre-Lollipop LE scan in one process-wide instance. init looks up the adapter,
 * startScan stores the consumer and starts scanning, and each hit is passed on as device, RSSI and
 * raw advertisement. init must run before startScan; otherwise the adapter is null and both scan
 * calls do nothing.
 */
package com.melrelix.modulekit.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Scanner for devices below API 21, on BluetoothAdapter.startLeScan.
 */
public class LegacyBleScanner {

    private static LegacyBleScanner instance;
    private final Context context;
    private BluetoothAdapter adapter;
    private ScanResultCallback callback;

    /**
     * One fixed callback object, because stopLeScan only stops the scan that was started with this
     * same object.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (callback != null) {
                callback.onDeviceScanned(device, rssi, scanRecord);
            }
        }
    };

    private LegacyBleScanner(Context context) {
        // The application context is kept, so the singleton does not hold an Activity alive.
        this.context = context.getApplicationContext();
    }

    public static synchronized LegacyBleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new LegacyBleScanner(context);
        }
        return instance;
    }

    public void init() {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void startScan(ScanResultCallback callback) {
        // Replaces any earlier consumer; only the latest one gets results, even from a scan that
        // was already running.
        this.callback = callback;
        if (adapter != null) {
            adapter.startLeScan(leScanCallback);
        }
    }

    public void stopScan() {
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
    }
}
