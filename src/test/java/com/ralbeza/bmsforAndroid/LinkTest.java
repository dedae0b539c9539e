/*
 * Checks polling and reconnection. Once connected, the app sends the request frame within two
 * seconds. After the battery leaves range, a toast reports the lost link and the app makes one
 * connection attempt every third send tick. Once the battery is back in range, an attempt
 * connects.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.BatteryStandIn;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Test
    public void aConnectedBatteryIsPolledAndALostLinkIsTakenUpEveryThirdTick() throws Exception {
        BatteryStandIn battery = App.battery("1.5.0");
        MainActivity activity = App.connectedTo(battery, 0);
        assertEquals("Bluetooth 4.0 connected successful", ShadowToast.getTextOfLatestToast());
        Phone.run(2000);
        assertTrue(battery.requests.contains(":001031000E05~"));

        battery.inRange = false;
        battery.dropLink();
        Phone.run(100);
        assertEquals("Bluetooth disconnected", ShadowToast.getTextOfLatestToast());

        tab4activity main = App.tab(activity, 0);
        List<?> attempts = shadowOf(battery.device()).getBluetoothGatts();
        int before = attempts.size();
        // Where the first retry falls depends on how far the three-tick count had got, so up to
        // three ticks run until one attempt appears.
        for (int i = 0; i < 3 && attempts.size() == before; i++) {
            App.ticks(main, 1);
        }
        int first = attempts.size();
        assertEquals(before + 1, first);
        App.ticks(main, 2);
        // The next two ticks bring no attempt, and the third one after the first retry makes the
        // next.
        assertEquals(first, attempts.size());
        App.ticks(main, 1);
        assertEquals(first + 1, attempts.size());

        battery.inRange = true;
        App.ticks(main, 3);
        // Back in range, the next attempt within three ticks connects and shows the connected
        // toast.
        assertEquals(first + 2, attempts.size());
        assertEquals("Bluetooth 4.0 connected successful", ShadowToast.getTextOfLatestToast());
    }
}
