/*
 * Mutable holder for the three UUIDs a module is driven through: its service, the characteristic
 * writes go to, and the one notifications come from.
 */
package com.melrelix.modulekit.constants;

import java.util.UUID;

/**
 * The service of a module and its write and notify characteristics.
 */
public class UuidEntity {
    private UUID serviceUUID;
    private UUID writeUUID;
    /**
     * Can be null until set, which is why UartService checks it before a lookup.
     */
    private UUID notifyUUID;

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public void setServiceUUID(UUID serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public UUID getWriteUUID() {
        return writeUUID;
    }

    public void setWriteUUID(UUID writeUUID) {
        this.writeUUID = writeUUID;
    }

    public UUID getNotifyUUID() {
        return notifyUUID;
    }

    public void setNotifyUUID(UUID notifyUUID) {
        this.notifyUUID = notifyUUID;
    }
}
