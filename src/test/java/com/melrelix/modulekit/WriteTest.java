/*
 * Tests how writeData sends data in two modes. With the battery on firmware 1.5.0, 40 bytes go out
 * in a single write. With 1.6.0 they go out as framed 16-byte packets, each sent after the
 * previous one's result. Further tests cover a failed handshake, writes made before the link is
 * set up, a write refused by the GATT layer, and a packet sequence cut off by a lost link. The
 * results list records each callback's success flag in order.
 */
package com.melrelix.modulekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.enums.ServiceEnum;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BatteryStandIn;

public class WriteTest extends KitTestBase {
    private final List<Boolean> results = new ArrayList<>();

    /**
     * Fills the data with a repeating A to Z pattern, so 40 bytes are A to Z then A to N and any
     * byte out of place in a packet shows up.
     */
    private static byte[] bytes(int count) {
        byte[] data = new byte[count];
        for (int i = 0; i < count; i++) {
            data[i] = (byte) ('A' + i % 26);
        }
        return data;
    }

    @Test
    public void onceWritesTheWholeDataAndReportsTheResult() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:20", "1.5.0");
        MTModule module = connect(battery);
        module.writeData(bytes(40), (success, e) -> results.add(success));
        idle(100);

        assertEquals(1, battery.writes.size());
        assertArrayEquals(bytes(40), battery.writes.get(0));
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void disSendsSixteenBytePacketsEachAfterTheLastOnesResult() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:21", "1.6.0");
        MTModule module = connect(battery);
        module.writeData(bytes(40), (success, e) -> results.add(success));
        idle(100);

        assertEquals(3, battery.writes.size());
        byte[] data = bytes(40);
        for (int i = 0; i < 3; i++) {
            byte[] packet = battery.writes.get(i);
            // With 40 bytes, packets 0 and 1 carry 16 bytes each and packet 2 carries the
            // remaining 8.
            int length = i < 2 ? 16 : 8;
            // Each packet adds 4 framing bytes: three in front (3, packet index, payload length)
            // and 0xFF at the end, giving packets of 20, 20 and 12 bytes.
            assertEquals(length + 4, packet.length);
            assertArrayEquals(new byte[]{3, (byte) i, (byte) length}, Arrays.copyOf(packet, 3));
            assertArrayEquals(Arrays.copyOfRange(data, i * 16, i * 16 + length), Arrays.copyOfRange(packet, 3, 3 + length));
            assertEquals((byte) 0xFF, packet[packet.length - 1]);
        }
        // The callback fires once for the whole data, not once per packet.
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void aFailedHandshakeDropsTheRestAndReportsOneFailure() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:22", "1.6.0");
        MTModule module = connect(battery);
        // With writes failing, the first packet's failure stops the sequence, so the other two
        // packets are never sent.
        battery.failWrites = true;
        module.writeData(bytes(40), (success, e) -> results.add(success));
        idle(100);

        assertEquals(1, battery.writes.size());
        assertEquals(Arrays.asList(false), results);
    }

    @Test
    public void aWriteBeforeTheLinkIsSetUpIsNotSentAndTakesNoLaterResult() {
        ServiceEnum[] modes = {ServiceEnum.Once, ServiceEnum.Dis};
        String[] firmware = {"1.5.0", "1.6.0"};
        List<Boolean> early = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:2" + (3 + i), firmware[i]).install();
            MTModule module = new MTModule();
            module.setMacAddress(battery.address);
            module.setServiceEnum(modes[i]);
            // This write comes before connect, so it is not sent and its callback is never called,
            // as the empty early list at the end shows.
            module.writeData(bytes(40), (success, e) -> early.add(success));
            manager.connect(module);
            idle(100);
            module.writeData(bytes(40), (success, e) -> results.add(success));
            idle(100);
            // For the same 40 bytes, Once mode sends one write and Dis mode three packets, so
            // these counts show the early write added nothing.
            assertEquals(modes[i].toString(), i == 0 ? 1 : 3, battery.writes.size());
        }
        assertEquals(Arrays.asList(true, true), results);
        assertEquals(Arrays.asList(), early);
    }

    @Test
    public void aRefusedWriteIsReportedAndTheQueueMovesOn() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:25", "1.5.0");
        MTModule module = connect(battery);
        ShadowBluetoothGatt gatt = shadowOf(BaseBleManager.bluetoothGatts.get(battery.address));
        // The GATT layer refuses the first write as busy, so nothing reaches the battery and its
        // callback reports false.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        module.writeData(bytes(40), (success, e) -> results.add(success));
        idle(100);
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        module.writeData(bytes(40), (success, e) -> results.add(success));
        idle(100);

        assertEquals(Arrays.asList(false, true), results);
        // Only the second, accepted write reached the battery.
        assertEquals(1, battery.writes.size());
    }

    @Test
    public void aDisWriteCutOffByALostLinkIsNotCarriedOnOverTheNextLink() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:26", "1.6.0");
        MTModule module = connect(battery);
        module.writeData(bytes(40), (success, e) -> { });
        // Runs just one main-looper task, so the first packet of the sequence is under way when
        // the link drops.
        shadowOf(Looper.getMainLooper()).runOneTask();
        battery.dropLink();
        idle(100);
        manager.connect(module);
        idle(100);
        // Writes from before the reconnect are cleared, so the count below covers only the new
        // 16-byte write.
        battery.writes.clear();
        module.writeData(bytes(16), (success, e) -> results.add(success));
        idle(100);

        // 16 bytes fit in one packet, so a single write shows that no leftover packets from the
        // cut-off sequence followed it.
        assertEquals(1, battery.writes.size());
        assertEquals(Arrays.asList(true), results);
    }
}
