/*
 * Receives bytes from a module; UartService rebroadcasts them.
 */
package com.melrelix.modulekit.interfaces;

public interface MTModuleListener {
    void didReceiveData(byte[] data);
}
