/*
 * Connects and checks a reading, then chooses the disconnect menu item. It checks that the link is
 * closed, a toast is shown, the voltage reads zero, and twelve more send ticks make no new
 * connection attempt.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.BatteryStandIn;

@RunWith(RobolectricTestRunner.class)
public class DisconnectMenuTest {

    @Test
    public void disconnectClosesTheLinkClearsTheReadingsAndStopsReconnecting() throws Exception {
        BatteryStandIn battery = App.battery("1.5.0");
        MainActivity activity = App.connectedTo(battery, 0);
        tab4activity main = App.tab(activity, 0);
        App.ticks(main, 3);
        main.MainView_show();
        // Sixteen cells from 3300 to 3450 mV add up to 54000 mV, shown as 54.00V.
        assertEquals("54.00V", App.text(activity, 0, R.id.TextView_Voltage_view));

        shadowOf(activity).clickMenuItem(R.id.item2);
        main.MainView_show();
        // One tick after the menu action lets the disconnect and its callbacks run.
        App.ticks(main, 1);
        List<BluetoothGatt> links = shadowOf(battery.device()).getBluetoothGatts();
        assertTrue(shadowOf(links.get(0)).isClosed());
        assertEquals("Bluetooth disconnected", ShadowToast.getTextOfLatestToast());
        main.MainView_show();
        assertEquals("0.00V", App.text(activity, 0, R.id.TextView_Voltage_view));

        App.ticks(main, 12);
        // Twelve ticks span four of the three-tick retry intervals seen in LinkTest, yet the
        // battery still has only its first gatt.
        assertEquals(1, links.size());
    }
}
