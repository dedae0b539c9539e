package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.BatteryStandIn;

@RunWith(RobolectricTestRunner.class)
public class SilentBatteryTest {

    @Test
    public void overFiftyUnansweredRequestsDropTheLinkAndBackOff() throws Exception {
        BatteryStandIn battery = App.battery("1.6.0");
        battery.silent = true;
        MainActivity activity = App.connectedTo(battery, 0);
        tab4activity main = App.tab(activity, 0);
        List<BluetoothGatt> links = shadowOf(battery.device()).getBluetoothGatts();

        // Clears earlier toasts so the latest one comes from the drop.
        ShadowToast.reset();
        for (int i = 0; i < 60 && !shadowOf(links.get(0)).isClosed(); i++) {
            App.ticks(main, 1);
        }
        // Every request went unanswered: the one after the 51st drops the link.
        assertEquals(51, battery.requests.size());
        assertEquals("Bluetooth disconnected", ShadowToast.getTextOfLatestToast());

        // 49 more ticks open no new link, and two more open a second one, so the retry comes 50 or
        // 51 ticks after the drop.
        App.ticks(main, 49);
        assertEquals(1, links.size());
        App.ticks(main, 2);
        assertEquals(2, links.size());
    }
}
