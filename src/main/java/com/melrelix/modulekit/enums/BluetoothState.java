/*
 * The three answers to whether Bluetooth LE can be used.
 */
package com.melrelix.modulekit.enums;

public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOn,
    BluetoothStatePowerOff
}
