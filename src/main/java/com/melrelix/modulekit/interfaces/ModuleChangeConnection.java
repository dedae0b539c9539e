/*
 * Told of each connection state change, with the module it concerns.
 */
package com.melrelix.modulekit.interfaces;

import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.enums.ConnectionState;

public interface ModuleChangeConnection {
    void onDeviceChangeStatus(MTModule module, ConnectionState state);
}
