/*
 * Link states a module passes through, as told to ModuleChangeConnection.
 */
package com.melrelix.modulekit.enums;

public enum ConnectionState {
    DeviceLinkStatus_Connecting,
    DeviceLinkStatus_Connected,
    DeviceLinkStatus_Disconnect,
    DeviceLinkStatus_ConnectFailed
}
