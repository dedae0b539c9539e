/*
 * Covers Bluetooth state checks and scanning. The first test turns the adapter off and then
 * removes the BLE feature, expecting PowerOn, PowerOff and NotSupported in turn. The second test
 * installs a named and a nameless battery and starts a scan whose callback copies each report. It
 * reads the latest report after each simulated second to check names, RSSI and manufacturer data,
 * that a module is updated in place, that a restart empties the list, and that stopScan ends the
 * reports.
 */
package com.melrelix.modulekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.melrelix.modulekit.enums.BluetoothState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.BatteryStandIn;

public class ScanTest extends KitTestBase {

    @Test
    public void bluetoothIsOnOffOrNotSupported() {
        // Phone.prepare(true, true) in the base class leaves the adapter on and BLE supported.
        assertEquals(BluetoothState.BluetoothStatePowerOn, manager.checkBluetoothState());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.checkBluetoothState());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // The adapter is still off here, yet the missing BLE feature decides the result.
        assertEquals(BluetoothState.BluetoothStateNotSupported, manager.checkBluetoothState());
    }

    @Test
    public void modulesAreReportedOnceASecondUntilTheScanStops() {
        BatteryStandIn named = new BatteryStandIn("BMS-A", "C4:7F:51:00:00:0A", "1.5.0").install();
        BatteryStandIn nameless = new BatteryStandIn(null, "C4:7F:51:00:00:0B", "1.5.0");
        nameless.manufacturerData = new byte[]{1, 2, (byte) 0xFE};
        nameless.install();
        List<List<MTModule>> reports = new ArrayList<>();
        // Each report is copied so that later assertions see the list as it was when reported,
        // whatever the scanner does with its own list afterwards.
        manager.startScan(modules -> reports.add(new ArrayList<>(modules)));
        idle(1000);

        List<MTModule> modules = reports.get(reports.size() - 1);
        assertEquals(2, modules.size());
        // A scan hands on the advertisements already seen in no fixed order.
        int at = modules.get(0).getMacAddress().equals(named.address) ? 0 : 1;
        MTModule first = modules.get(at);
        assertEquals("BMS-A", first.getName());
        assertEquals(named.address, first.getMacAddress());
        assertEquals(-60, first.getRssi());
        assertArrayEquals(named.manufacturerData, first.getAdvertisingData());
        // A device that advertises no name is listed as "N/A".
        assertEquals("N/A", modules.get(1 - at).getName());
        assertArrayEquals(nameless.manufacturerData, modules.get(1 - at).getAdvertisingData());

        // A second sighting updates the RSSI of the module already listed.
        named.advertise(-40);
        idle(1000);
        modules = reports.get(reports.size() - 1);
        assertEquals(2, modules.size());
        // assertSame shows a second sighting updates the module object already listed instead of
        // adding a new one.
        assertSame(first, modules.get(at));
        assertEquals(-40, first.getRssi());

        // After the restart the list starts empty; only devices that advertise again reappear, as
        // nameless does below.
        manager.reStartScan(null);
        idle(1000);
        assertEquals(0, reports.get(reports.size() - 1).size());
        nameless.advertise(-70);
        idle(1000);
        assertEquals(nameless.address, reports.get(reports.size() - 1).get(0).getMacAddress());

        manager.stopScan();
        int count = reports.size();
        // Three simulated seconds with no new report show that the once-a-second reports have
        // stopped.
        idle(3000);
        assertEquals(count, reports.size());
    }
}
