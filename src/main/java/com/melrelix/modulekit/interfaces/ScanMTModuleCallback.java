/*
 * Gets the whole scanned module list each time it is called.
 */
package com.melrelix.modulekit.interfaces;

import com.melrelix.modulekit.MTModule;

import java.util.List;

public interface ScanMTModuleCallback {
    void onScannedMTModule(List<MTModule> modules);
}
