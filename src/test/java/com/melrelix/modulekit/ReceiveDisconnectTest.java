/*
 * Checks that bytes the battery notifies after a request reach the module's listener in packets of
 * at most 20 bytes. It also checks that after disconnect the link is closed, a later write sends
 * nothing, and only the Connected state was ever reported.
 */
package com.melrelix.modulekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melrelix.modulekit.enums.ConnectionState;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.BatteryStandIn;

public class ReceiveDisconnectTest extends KitTestBase {

    @Test
    public void notificationsReachTheModulesListener() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:30", "1.5.0");
        battery.designCapacity = 200;
        MTModule module = connect(battery);
        module.writeData(":001031000E05~".getBytes(StandardCharsets.UTF_8), (success, e) -> { });
        idle(100);

        StringBuilder reply = new StringBuilder();
        for (byte[] data : received) {
            assertTrue(data.length <= 20);
            reply.append(new String(data, StandardCharsets.UTF_8));
        }
        assertEquals(2, received.size());
        // The reply arrives in two notifications that join to 30 characters, of which only the
        // first 27 are compared.
        assertEquals(":001031001E00000000000000C8", reply.substring(0, 27));
        assertEquals(30, reply.length());
    }

    @Test
    public void disconnectEndsTheLinkAndNothingMoreArrives() {
        BatteryStandIn battery = new BatteryStandIn("BMS", "C4:7F:51:00:00:31", "1.5.0");
        MTModule module = connect(battery);
        manager.disconnect(module);
        idle(100);
        module.writeData(":001031000E05~".getBytes(StandardCharsets.UTF_8), (success, e) -> { });
        idle(100);

        assertTrue(shadowOf(shadowOf(battery.device()).getBluetoothGatts().get(0)).isClosed());
        // The write made after disconnect must not reach the battery; its callback result is not
        // checked.
        assertEquals(0, battery.writes.size());
        assertEquals(0, received.size());
        // The caller's disconnect adds no state to reported, so the list holds only the state from
        // connect.
        assertEquals(Arrays.asList(ConnectionState.DeviceLinkStatus_Connected), reported);
    }
}
