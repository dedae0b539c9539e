// STAND-IN for the battery (a BLE device, not rebuilt): plays it on Robolectric's Bluetooth shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.melrelix.modulekit.constants.Constants;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for the battery, a BLE device that is not rebuilt here. It plays the battery's side on
 * Robolectric's Bluetooth shadows: it advertises a name and manufacturer data, serves a UART
 * service (the Nordic UART UUIDs, or a generic notify and write pair) and the Device Information
 * service, joins the 16-byte packets of Dis writes, and answers the capacity and live-data
 * requests by their command with frames built from its own state, in notifications of at most
 * 20 bytes. GATT callbacks reach the app later on the main looper, and none after close(), as on
 * a phone. It can drop the link and fall silent.
 */
public class BatteryStandIn {
    static final UUID GENERIC_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
    static final UUID GENERIC_WRITE = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
    static final UUID GENERIC_NOTIFY = UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB");

    public final String name;
    public final String address;
    public final String firmware;
    public String manufacturer = "Acme Devices";
    public byte[] manufacturerData = {0x4D, 0x53, 0x01};
    /** A generic notify and write pair instead of the Nordic UART service. */
    public boolean generic;
    /** The UART service lacks its notify characteristic. */
    public boolean txMissing;
    /** Beside the UART service, a second service with a generic write and notify pair. */
    public boolean genericToo;
    /** The notify characteristic has no CCCD, so notifications can't be enabled. */
    public boolean txWithoutCccd;
    /** Takes writes but answers nothing. */
    public boolean silent;
    /** Reports every write as failed. */
    public boolean failWrites;
    /** Out of range, a connection attempt fails as a phone's does after its time-out. */
    public boolean inRange = true;

    // The battery's own state, in the protocol's units.
    public final int[] cellMillivolts = new int[16];
    public int chargeCurrent;
    public int dischargeCurrent;
    public final int[] temperatures = {25, 25, 25, 25};
    public int workState;
    public int dischargeCount;
    public int chargeCount;
    public int stateOfCharge;
    public int designCapacity;
    public String clock = "20261216120000";

    /** Every write that reached the battery, as it came: whole frames or Dis packets. */
    public final List<byte[]> writes = new ArrayList<>();
    /** Every frame the battery received, joined. */
    public final List<String> requests = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private Link link;

    public BatteryStandIn(String name, String address, String firmware) {
        this.name = name;
        this.address = address;
        this.firmware = firmware;
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Puts the battery in range: it takes connections and advertises. */
    public BatteryStandIn install() {
        shadowOf(device()).setName(name);
        shadowOf(device()).setGattConnectionInterceptor(this::accept);
        advertise(-60);
        return this;
    }

    /** One advertisement: kept for scans still to start and handed to the running ones. */
    public void advertise(int rssi) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(advertisement()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        shadow.addScanResult(result);
        for (ScanCallback callback : shadow.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        if (name != null) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            out.write(bytes.length + 1);
            out.write(0x09);
            out.write(bytes, 0, bytes.length);
        }
        out.write(manufacturerData.length + 1);
        out.write(0xFF);
        out.write(manufacturerData, 0, manufacturerData.length);
        return out.toByteArray();
    }

    /** The battery ends the link, as when it goes out of range. */
    public void dropLink() {
        shadowOf(link.gatt).notifyDisconnection(address);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        link = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(link);
        if (!inRange) {
            link.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
            return;
        }
        shadow.addDiscoverableService(link.uartService());
        if (genericToo) {
            BluetoothGattService service = new BluetoothGattService(GENERIC_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(GENERIC_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(GENERIC_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
            shadow.addDiscoverableService(service);
        }
        shadow.addDiscoverableService(deviceInformation());
        shadow.notifyConnection(address);
    }

    private BluetoothGattService deviceInformation() {
        BluetoothGattService service = new BluetoothGattService(Constants.SYSINFO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        readable(service, Constants.MANUFACTURER_CHARACTER_UUID, manufacturer);
        readable(service, Constants.MODLENUMBER_CHARACTER_UUID, "BMS16");
        readable(service, Constants.SERIALNUMBER_CHARACTER_UUID, address.replace(":", "") + "0");
        readable(service, Constants.HARDWARE_CHARACTER_UUID, "1.0");
        readable(service, Constants.FIRMWARE_CHARACTER_UUID, firmware);
        readable(service, Constants.SOFTWARE_CHARACTER_UUID, "1.0");
        return service;
    }

    private static void readable(BluetoothGattService service, UUID uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
    }

    /** A frame: ':' address, command, version, whole length (4 hex), data, checksum, '~'. */
    static String frame(String addressCommandVersion, String data) {
        String body = addressCommandVersion + String.format("%04X", 1 + 6 + 4 + data.length() + 3) + data;
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum += c;
        }
        return ":" + body + String.format("%02X", ~sum & 0xff) + "~";
    }

    String capacityReply() {
        return frame("001031", "000000000000" + String.format("%04X", designCapacity));
    }

    String liveDataReply() {
        StringBuilder data = new StringBuilder(clock);
        for (int mv : cellMillivolts) {
            data.append(String.format("%04X", mv));
        }
        data.append(String.format("%04X%04X", chargeCurrent, dischargeCurrent));
        for (int t : temperatures) {
            data.append(String.format("%02X", t + 40));
        }
        data.append(String.format("%04X", workState)).append("00").append("0000");
        data.append(String.format("%04X%04X%02X", dischargeCount, chargeCount, stateOfCharge));
        return frame("000250", data.toString());
    }

    /** One connection: the app's callback behind a wrapper that delivers it later. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        BluetoothGattCharacteristic tx;
        boolean notifying;
        final StringBuilder packets = new StringBuilder();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        BluetoothGattService uartService() {
            UUID[] uart = generic ? new UUID[]{GENERIC_SERVICE, GENERIC_WRITE, GENERIC_NOTIFY} : Constants.PRIVATE_UUIDS[0];
            BluetoothGattService service = new BluetoothGattService(uart[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(uart[1],
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            tx = new BluetoothGattCharacteristic(uart[2], BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            if (!txWithoutCccd) {
                tx.addDescriptor(new BluetoothGattDescriptor(Constants.CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            if (!txMissing) {
                service.addCharacteristic(tx);
            }
            return service;
        }

        private void later(Runnable callback) {
            main.post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(() -> app.onDescriptorRead(g, d, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getCharacteristic() == tx && d.getUuid().equals(Constants.CCCD)) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            later(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            writes.add(value);
            later(() -> app.onCharacteristicWrite(g, c, failWrites ? BluetoothGatt.GATT_FAILURE : status));
            receive(value);
        }

        /** A Dis packet is count, index, length, payload, 0xFF; anything else is a whole frame. */
        private void receive(byte[] value) {
            if (value.length >= 4 && value[value.length - 1] == (byte) 0xFF && value[2] == value.length - 4) {
                packets.append(new String(value, 3, value[2], StandardCharsets.UTF_8));
                if (value[1] != value[0] - 1) {
                    return;
                }
                answer(packets.toString());
                packets.setLength(0);
            } else {
                answer(new String(value, StandardCharsets.UTF_8));
            }
        }

        private void answer(String request) {
            requests.add(request);
            if (silent || !notifying || request.length() < 5) {
                return;
            }
            String command = request.substring(3, 5);
            String reply = command.equals("10") ? capacityReply() : command.equals("02") ? liveDataReply() : null;
            for (int i = 0; reply != null && i < reply.length(); i += 20) {
                byte[] chunk = reply.substring(i, Math.min(i + 20, reply.length())).getBytes(StandardCharsets.UTF_8);
                later(() -> {
                    tx.setValue(chunk);
                    app.onCharacteristicChanged(gatt, tx);
                });
            }
        }
    }
}
