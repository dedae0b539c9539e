/*
 * Represents one BLE device, holding its address, name, signal strength, advertising bytes,
 * connection state and UUIDs, and writes data to it through BaseBleManager. writeData picks the
 * path from serviceEnum. Once sends the bytes in one write and queues its WriteCallback. Dis
 * splits the bytes into numbered packets, adds a HandshakeCallback to a FIFO queue before each
 * packet write, and sends the next packet only when a polled callback reports success. The
 * WriteCallback gets true after the last packet, or false on the first failed handshake.
 */
package com.melrelix.modulekit;

import android.util.Log;

import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.constants.UuidEntity;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.enums.ServiceEnum;
import com.melrelix.modulekit.interfaces.HandshakeCallback;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.WriteCallback;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class MTModule {
    //最后更新时间
    private long lastUpdate;
    //信号强度
    private int rssi;
    //连接状态
    private ConnectionState connectionState;
    //广播包
    private byte[] advertisingData = new byte[16];
    //写数据回调
    private final LinkedList<WriteCallback> writeCallbacks = new LinkedList<>();
    //验证回调
    private final LinkedList<HandshakeCallback> handshakeCallbacks = new LinkedList<>();
    //mac地址
    private String macAddress;
    private MTModuleListener mtModuleListener;

    //系统信息
    private final HashMap<String, String> systemInfos = new HashMap<>();

    /**
     * Supplies the service and write characteristic UUIDs for every write; while it is null,
     * writeData and the packet chain send nothing.
     */
    private UuidEntity uuidEntity;
    //设备蓝牙名称
    private String name;
    //服务类型
    private ServiceEnum serviceEnum = ServiceEnum.UnSopport;


    //默认是未选择设备
    private boolean isSelect = false;
    /**
     * Holds only the most recently registered callback; pollHandshakeCallback reads the
     * handshakeCallbacks queue, not this field.
     */
    private HandshakeCallback handshakeCallback;

    //发送第一包，其余包在握手成功后依次发送
    private synchronized void writeFragments(WriteCallback writeCallback, Queue<byte[]> pockets) {
        // Registered before the first packet is written, for the same reason as in the handshake
        // chain.
        // Without UUIDs nothing is written, so no handshake is waited for either.
        if (uuidEntity != null) {
            registerHandshake(writeCallback, pockets);
            BaseBleManager.getInstance().writeCharacteristic(macAddress, uuidEntity.getServiceUUID(), uuidEntity.getWriteUUID(), pockets.poll());
        }
    }

    /**
     * 分包
     */
    private Queue<byte[]> splitIntoPackets(byte[] data) {
        // size is the packet count: the ceiling of length/16, with a minimum of one. For example,
        // 40 bytes give 40/16+1 = 3, 32 bytes give 2, and an empty array still gives 1.
        int size;
        if (data.length <= 16) {
            size = 1;
        } else if (data.length % 16 == 0) {
            size = data.length / 16;
        } else {
            size = data.length / 16 + 1;
        }
        Queue<byte[]> queue = new LinkedList<>();
        for (int i = 0; i < size; i++) {
            // A packet whose 16-byte slice is full is 20 bytes: count, index, payload length 0x10,
            // the 16 data bytes, then a 0xff trailer.
            if (data.length >= (i + 1) * 16) {
                byte[] bytes = new byte[20];
                bytes[0] = (byte) size;
                bytes[1] = (byte) i;
                bytes[2] = (byte) 0x10;
                System.arraycopy(data, i * 16, bytes, 3, 16);
                bytes[bytes.length - 1] = (byte) 0xff;
                queue.add(bytes);
            } else {
                // The shorter final slice gets a packet of its payload length plus 4. For 40
                // bytes, index 2 carries 40-32 = 8 bytes in a 12-byte packet with byte 2 set to 8.
                // Empty input yields one 4-byte packet with length 0.
                byte[] bytes = new byte[data.length - i * 16 + 4];
                bytes[0] = (byte) size;
                bytes[1] = (byte) i;
                bytes[2] = (byte) (data.length - i * 16);
                System.arraycopy(data, i * 16, bytes, 3, data.length - i * 16);
                bytes[bytes.length - 1] = (byte) 0xff;
                queue.add(bytes);
            }
        }
        return queue;
    }

    private void registerHandshake(final WriteCallback writeCallback, final Queue<byte[]> queue) {
        handshakeCallback = new HandshakeCallback() {
            @Override
            public void handshake(boolean success) {
                // Each success either finishes the transfer, when no packets remain, or sends the
                // next packet. With 3 packets, three handshakes are consumed and the third reports
                // true.
                if (success) {
                    if (queue.size() == 0) {
                        writeCallback.write(true, null);
                    } else {
                        if (uuidEntity != null) {
                            byte[] bytes = queue.poll();
                            // The callback for this packet is queued before the write, so the
                            // acknowledgement of that write finds it at the head of
                            // handshakeCallbacks.
                            registerHandshake(writeCallback, queue);
                            BaseBleManager.getInstance().writeCharacteristic(macAddress, uuidEntity.getServiceUUID(), uuidEntity.getWriteUUID(), bytes);
                        }
                    }
                } else {
                    // A failed handshake reports false, and the packets still queued are never
                    // sent.
                    writeCallback.write(false, null);
                }
            }
        };

        handshakeCallbacks.add(handshakeCallback);

    }

    /**
     * Callbacks come out in the order their Once writes were queued; LinkedList.poll returns null
     * when the queue is empty.
     */
    protected WriteCallback pollWriteCallback() {
        return writeCallbacks.poll();
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    protected void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    protected void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    protected void setAdvertisingData(byte[] advertisingData) {
        this.advertisingData = advertisingData;
    }

    protected HandshakeCallback pollHandshakeCallback() {
        return handshakeCallbacks.poll();
    }

    /**
     * Returns the live list rather than a copy, so package code that changes it changes what the
     * poll methods read.
     */
    LinkedList<WriteCallback> getWriteCallbacks() {
        return writeCallbacks;
    }

    LinkedList<HandshakeCallback> getHandshakeCallbacks() {
        return handshakeCallbacks;
    }

    public byte[] getAdvertisingData() {
        return advertisingData;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public MTModuleListener getMTModuleListener() {
        return mtModuleListener;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public ServiceEnum getServiceEnum() {
        return serviceEnum;
    }

    /**
     * The map itself is returned, so callers fill and read systemInfos directly.
     */
    public HashMap<String, String> getSystemInfos() {
        return systemInfos;
    }

    public UuidEntity getUuidEntity() {
        return uuidEntity;
    }


    public boolean isSelect() {
        return isSelect;
    }

    public void setMTModuleListener(MTModuleListener mtModuleListener) {
        this.mtModuleListener = mtModuleListener;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setName(String name) {
        this.name = name;
    }


    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setServiceEnum(ServiceEnum serviceEnum) {
        this.serviceEnum = serviceEnum;
    }

    public void setUuidEntity(UuidEntity uuidEntity) {
        this.uuidEntity = uuidEntity;
    }

    //按服务类型写数据
    public void writeData(byte[] data, WriteCallback callback) {
        // serviceEnum starts as UnSopport, so until setServiceEnum is called, writeData only logs
        // and never calls the callback.
        if (serviceEnum == ServiceEnum.Once) {
            // Once writes send the data unsplit, and pollWriteCallback takes their callbacks in
            // order. A callback is queued only with its write.
            Log.e("char_tag", "type==once");
            if (uuidEntity != null) {
                writeCallbacks.add(callback);

                BaseBleManager.getInstance().writeCharacteristic(macAddress, uuidEntity.getServiceUUID(), uuidEntity.getWriteUUID(), data);

            }
        } else if (serviceEnum == ServiceEnum.Dis) {
            Queue<byte[]> queue = splitIntoPackets(data);
            Log.e("char_tag", "type==dis");
            writeFragments(callback, queue);
        } else if (serviceEnum == ServiceEnum.UnSopport) {
            Log.e("char_tag", "type==unsopport");
        } else {
            Log.e("char_tag", "type==other");
        }

    }

}
