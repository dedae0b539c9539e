/*
 * Holds the UUIDs the kit matches on a module. These are rows of private service triples, the
 * Device Information service with its string characteristics, and the CCCD descriptor that turns
 * notifications on.
 */
package com.melrelix.modulekit.constants;

import java.util.UUID;

public class Constants {
    //私有服务：{服务, 特征, 特征}
    public static final UUID[][] PRIVATE_UUIDS = {
            {UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E"),
                    UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"),
                    UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")}
    };

    //系统信息服务 (Device Information)
    public static final UUID SYSINFO_SERVICE_UUID = uuid16("180A");
    /**
     * Each of these six is a Device Information characteristic that holds a text value.
     */
    public static final UUID MANUFACTURER_CHARACTER_UUID = uuid16("2A29");
    public static final UUID MODLENUMBER_CHARACTER_UUID = uuid16("2A24");
    public static final UUID SERIALNUMBER_CHARACTER_UUID = uuid16("2A25");
    public static final UUID HARDWARE_CHARACTER_UUID = uuid16("2A27");
    public static final UUID FIRMWARE_CHARACTER_UUID = uuid16("2A26");
    public static final UUID SOFTWARE_CHARACTER_UUID = uuid16("2A28");

    //通知描述符
    public static final UUID CCCD = uuid16("2902");

    /**
     * Puts a 16-bit assigned number into the Bluetooth Base UUID. For example, "2902" gives
     * 00002902-0000-1000-8000-00805F9B34FB.
     */
    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805F9B34FB");
    }
}
