/*
 * Reports whether a write succeeded, with an exception describing a failure.
 */
package com.melrelix.modulekit.interfaces;

import com.melrelix.modulekit.ModuleException;

public interface WriteCallback {
    void write(boolean success, ModuleException exception);
}
