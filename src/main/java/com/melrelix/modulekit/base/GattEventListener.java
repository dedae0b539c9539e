/*
 * Declares nine BluetoothGattCallback events as plain methods. An implementer gets each result
 * with the gatt that raised it and, for every event except a characteristic change, the status
 * code that came with it.
 */
package com.melrelix.modulekit.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Receives every GATT callback that BaseBleManager forwards.
 */
public interface GattEventListener {

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Has no status because a notification or indication arrives unasked; the new value is read
     * from the characteristic itself.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    void onReliableWriteCompleted(BluetoothGatt gatt, int status);
}
