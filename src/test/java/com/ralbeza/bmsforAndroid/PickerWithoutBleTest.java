/*
 * Starts the device picker with Bluetooth on but the BLE system feature off, and checks that it
 * shows a toast and finishes.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meritsun.bmsforAndroid.bluetooth.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class PickerWithoutBleTest {

    @Test
    public void withoutBleThePickerSaysSoAndCloses() {
        Phone.prepare(true, false);
        // setup() runs create, start and resume, so the toast and finish checked below come from
        // that startup.
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        assertEquals("Bluetooth Low Energy is not supported on this device", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }
}
