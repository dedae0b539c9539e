/*
 * Tests BaseBleManager's request queue directly and through modules. The first test logs each
 * GattEventListener callback through a dynamic proxy, queues five mixed reads and writes, and
 * expects them to complete one at a time in the order queued. The second test connects two
 * batteries and drops one link while requests to the other are pending. It then checks that the
 * other device's writes still succeed and that the first battery can be reconnected and written
 * to.
 */
package com.melrelix.modulekit.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.melrelix.modulekit.KitTestBase;
import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.constants.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import standin.BatteryStandIn;

public class BaseBleManagerTest extends KitTestBase {

    @Test
    public void readsAndWritesRunOneAtATimeInOrder() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:40", "1.6.0").install();
        List<String> events = new ArrayList<>();
        GattEventListener listener = (GattEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{GattEventListener.class}, (proxy, method, args) -> {
                    // The proxy takes every listener method's second argument as its
                    // characteristic or descriptor; any other type is logged with an empty value.
                    Object subject = args[1];
                    String value = subject instanceof BluetoothGattCharacteristic
                            ? ((BluetoothGattCharacteristic) subject).getStringValue(0)
                            : subject instanceof BluetoothGattDescriptor ? Arrays.toString(((BluetoothGattDescriptor) subject).getValue()) : "";
                    // The first two letters of the method name are cut off, so
                    // onCharacteristicWrite is logged as CharacteristicWrite.
                    events.add(method.getName().substring(2) + " " + value);
                    return null;
                });
        BaseBleManager ble = BaseBleManager.getInstance();
        ble.connectToDevice(RuntimeEnvironment.getApplication(), battery.address, listener);
        idle(100);
        // Service discovery is started directly on the stored gatt; events.clear below drops what
        // it causes, so only the queued requests are compared.
        BaseBleManager.bluetoothGatts.get(battery.address).discoverServices();
        idle(100);
        events.clear();

        UUID[] uart = Constants.PRIVATE_UUIDS[0];
        ble.writeCharacteristic(battery.address, uart[0], uart[1], "first".getBytes(StandardCharsets.UTF_8));
        ble.readCharacteristic(battery.address, Constants.SYSINFO_SERVICE_UUID, Constants.FIRMWARE_CHARACTER_UUID);
        ble.writeCharacteristic(battery.address, uart[0], uart[1], "second".getBytes(StandardCharsets.UTF_8));
        ble.writeDescripter(battery.address, uart[0], uart[2], Constants.CCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        ble.readDescripter(battery.address, uart[0], uart[2], Constants.CCCD);
        // A single looper task sends only the first request, so exactly one write has reached the
        // battery while the other four wait.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, battery.writes.size());
        idle(100);

        // The firmware read returns the battery's firmware string, and the descriptor read returns
        // the value written just before it.
        assertEquals(Arrays.asList("CharacteristicWrite first", "CharacteristicRead 1.6.0", "CharacteristicWrite second",
                "DescriptorWrite [1, 0]", "DescriptorRead [1, 0]"), events);
    }

    @Test
    public void aLinkThatEndsDropsItsOwnRequestsAndNoOtherDevices() {
        BatteryStandIn first = new BatteryStandIn("BMS", "C4:7F:51:00:00:41", "1.5.0");
        BatteryStandIn second = new BatteryStandIn("BMS", "C4:7F:51:00:00:42", "1.5.0");
        MTModule one = connect(first);
        MTModule two = connect(second);
        byte[] request = ":001031000E05~".getBytes(StandardCharsets.UTF_8);
        List<Boolean> results = new ArrayList<>();

        // The first battery's link drops while a write to the second is in flight and another waits.
        two.writeData(request, (success, e) -> results.add(success));
        two.writeData(request, (success, e) -> results.add(success));
        first.dropLink();
        idle(100);
        // The caller ends the second link while a write to it is in flight.
        two.writeData(request, (success, e) -> results.add(success));
        // One task puts this third write in flight before the caller disconnects the second
        // battery.
        shadowOf(Looper.getMainLooper()).runOneTask();
        manager.disconnect(two);
        manager.connect(one);
        idle(100);
        one.writeData(request, (success, e) -> results.add(success));
        idle(100);

        // Three results, all true, come back for the four writes. The first battery received just
        // one write, the one sent after it was reconnected.
        assertEquals(Arrays.asList(true, true, true), results);
        assertEquals(1, first.writes.size());
    }
}
