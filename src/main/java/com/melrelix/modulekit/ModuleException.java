package com.melrelix.modulekit;

/**
 * Why a link ended: 6200 a disconnect, 6201 a failed connect.
 */
public class ModuleException extends Exception {

    public ModuleException(int code, String message) {
        super(code + " " + message);
    }
}
