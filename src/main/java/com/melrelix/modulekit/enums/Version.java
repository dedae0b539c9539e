/*
 * Named firmware version levels known to the kit.
 */
package com.melrelix.modulekit.enums;

public enum Version {
    UNDEFIND,
    VERSIONBASE,
    VERSION1_6_0,
    VERSION2_3_0,
    VERSION3_1_0
}
