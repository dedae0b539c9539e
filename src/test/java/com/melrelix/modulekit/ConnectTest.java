/*
 * Drives the kit's connect path against BatteryStandIn devices. It checks the states reported, the
 * write mode chosen and the characteristics and descriptors set up. connect, idle, manager and
 * reported are inherited from KitTestBase. Each test uses its own address so links from different
 * tests do not mix.
 */
package com.melrelix.modulekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;

import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.constants.Constants;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.enums.ServiceEnum;

import org.junit.Test;

import java.util.Arrays;
import java.util.UUID;

import standin.BatteryStandIn;

public class ConnectTest extends KitTestBase {

    /**
     * With a private service present, the link should come up once, in Once mode, with that row's
     * service, write and notify UUIDs.
     */
    @Test
    public void aPrivateServiceIsSetUpWithNotificationsAndSystemInfo() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:0C", "1.5.0");
        MTModule module = connect(battery);

        assertEquals(Arrays.asList(ConnectionState.DeviceLinkStatus_Connected), reported);
        assertEquals(ServiceEnum.Once, module.getServiceEnum());
        UUID[] uart = Constants.PRIVATE_UUIDS[0];
        assertEquals(uart[0], module.getUuidEntity().getServiceUUID());
        assertEquals(uart[1], module.getUuidEntity().getWriteUUID());
        assertEquals(uart[2], module.getUuidEntity().getNotifyUUID());
        // The CCCD read back from the live gatt must hold ENABLE_NOTIFICATION_VALUE, which shows
        // that setup turned notifications on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, BaseBleManager.bluetoothGatts.get(battery.address)
                .getService(uart[0]).getCharacteristic(uart[2]).getDescriptor(Constants.CCCD).getValue());
        assertEquals("Acme Devices", module.getSystemInfos().get("Manufacturer"));
        assertEquals("BMS16", module.getSystemInfos().get("Model"));
        // Expected to be the device address with its colons removed.
        assertEquals("C47F5100000C", module.getSystemInfos().get("Mac Address"));
        assertEquals("1.5.0", module.getSystemInfos().get("Firmware Version"));
        assertEquals("1.0", module.getSystemInfos().get("Software Version"));
    }

    @Test
    public void theFirmwareVersionPicksOnceOrDis() {
        // Each boundary version is paired with one just below it. 1.6.0, 2.3.0 and 3.1.0 expect
        // Dis, while 0.9.7, 2.2.9 and 3.0.1 expect Once, so even 2.2.9, above 1.6.0, stays Once.
        String[] firmware = {"0.9.7", "1.6.0", "2.2.9", "2.3.0", "3.0.1", "3.1.0"};
        ServiceEnum[] expected = {ServiceEnum.Once, ServiceEnum.Dis, ServiceEnum.Once, ServiceEnum.Dis,
                ServiceEnum.Once, ServiceEnum.Dis};
        for (int i = 0; i < firmware.length; i++) {
            // The index becomes the last address digit, giving C4:7F:51:00:01:00 to
            // C4:7F:51:00:01:05, one distinct battery per version.
            MTModule module = connect(new BatteryStandIn("BMS", "C4:7F:51:00:01:0" + i, firmware[i]));
            // The firmware string is the assertion message, so a failure names the version that
            // broke.
            assertEquals(firmware[i], expected[i], module.getServiceEnum());
        }
    }

    @Test
    public void aGenericServiceNeedsOneNotifyAndOneWriteCharacteristic() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:0D", "1.5.0");
        // With generic set, the kit is expected to find one write and one notify characteristic on
        // its own and to use Dis mode.
        battery.generic = true;
        MTModule module = connect(battery);

        assertEquals(ConnectionState.DeviceLinkStatus_Connected, module.getConnectionState());
        assertEquals(ServiceEnum.Dis, module.getServiceEnum());
        assertEquals(UUID.fromString("0000FFE2-0000-1000-8000-00805F9B34FB"), module.getUuidEntity().getNotifyUUID());
        assertEquals(UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB"), module.getUuidEntity().getWriteUUID());
    }

    @Test
    public void statesAreReportedFromConnectingToALostLink() {
        // Installed here instead of going through the connect helper, so the test can read the
        // Connecting state before any callback has run.
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:0E", "1.5.0").install();
        MTModule module = new MTModule();
        module.setMacAddress(battery.address);
        manager.connect(module);
        // Connecting is already set when manager.connect returns, before idle lets the link come
        // up.
        assertEquals(ConnectionState.DeviceLinkStatus_Connecting, module.getConnectionState());
        idle(100);
        battery.dropLink();
        idle(100);
        assertEquals(Arrays.asList(ConnectionState.DeviceLinkStatus_Connected,
                ConnectionState.DeviceLinkStatus_Disconnect), reported);

        // The same module reconnects while out of range; reported keeps earlier entries, so the
        // failure is the third one.
        battery.inRange = false;
        manager.connect(module);
        idle(100);
        assertEquals(ConnectionState.DeviceLinkStatus_ConnectFailed, reported.get(2));
        assertEquals(ConnectionState.DeviceLinkStatus_ConnectFailed, module.getConnectionState());
    }

    @Test
    public void anotherManufacturerEndsTheLink() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:0F", "1.5.0");
        // A foreign manufacturer still connects first, then the link is expected to end and its
        // gatt to be closed.
        battery.manufacturer = "Other Devices";
        MTModule module = connect(battery);

        assertEquals(Arrays.asList(ConnectionState.DeviceLinkStatus_Connected,
                ConnectionState.DeviceLinkStatus_Disconnect), reported);
        assertEquals("Other Devices", module.getSystemInfos().get("Manufacturer"));
        // Reads the first gatt the device opened, the one this connect created.
        assertTrue(shadowOf(shadowOf(battery.device()).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void aPrivateServiceMissingACharacteristicFailsOnceWithoutTryingAGenericOne() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:10", "1.5.0");
        // The private notify characteristic is missing while a generic service is also offered. A
        // single ConnectFailed is expected, with no Connected from a fallback.
        battery.txMissing = true;
        battery.genericToo = true;
        connect(battery);

        assertEquals(Arrays.asList(ConnectionState.DeviceLinkStatus_ConnectFailed), reported);
        assertTrue(shadowOf(shadowOf(battery.device()).getBluetoothGatts().get(0)).isClosed());
    }
}
