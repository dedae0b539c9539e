package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BatteryStandIn;

@RunWith(RobolectricTestRunner.class)
public class NoUartTest {

    @Test
    public void aBatteryWhoseNotificationsCantBeEnabledIsDisconnected() {
        BatteryStandIn battery = App.battery("1.5.0");
        battery.txWithoutCccd = true;
        App.connectedTo(battery, 200);

        // showedToast looks at every toast shown, while the latest toast is the disconnect message
        // that follows.
        assertTrue(ShadowToast.showedToast("Device doesn't support UART. Disconnecting"));
        assertEquals("Bluetooth disconnected", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(shadowOf(battery.device()).getBluetoothGatts().get(0)).isClosed());
    }
}
