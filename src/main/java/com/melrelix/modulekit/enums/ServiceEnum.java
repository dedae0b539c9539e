package com.melrelix.modulekit.enums;

/**
 * How a module takes writes: not at all, whole (Once) or in 16-byte packets (Dis).
 */
public enum ServiceEnum {
    UnSopport,
    Once,
    Dis
}
