package com.melrelix.modulekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BatteryStandIn;

public class WriteTest extends KitTestBase {
    private final List<Boolean> results = new ArrayList<>();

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
            int length = i < 2 ? 16 : 8;
            assertEquals(length + 4, packet.length);
            assertArrayEquals(new byte[]{3, (byte) i, (byte) length}, Arrays.copyOf(packet, 3));
            assertArrayEquals(Arrays.copyOfRange(data, i * 16, i * 16 + length), Arrays.copyOfRange(packet, 3, 3 + length));
            assertEquals((byte) 0xFF, packet[packet.length - 1]);
        }
        assertEquals(Arrays.asList(true), results);
    }

    @Test
    public void aFailedHandshakeDropsTheRestAndReportsOneFailure() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:22", "1.6.0");
        MTModule module = connect(battery);
        battery.failWrites = true;
        module.writeData(bytes(40), (success, e) -> results.add(success));
        idle(100);

        assertEquals(1, battery.writes.size());
        assertEquals(Arrays.asList(false), results);
    }
}
