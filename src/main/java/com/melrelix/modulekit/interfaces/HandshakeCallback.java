/*
 * Callback that takes whether a handshake with a module succeeded.
 */
package com.melrelix.modulekit.interfaces;

public interface HandshakeCallback {
    void handshake(boolean success);
}
