/*
 * Walks through the device picker. After a scan it lists both installed batteries, and cancel
 * finishes it without opening a link or filling the main tab. Choosing a battery opens a link to
 * that battery alone and fills the main tab, then the cells tab a second later. Choosing the other
 * battery afterwards closes the first link and opens one to the new battery.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.meritsun.bmsforAndroid.bluetooth.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

import standin.BatteryStandIn;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ChooseBatteryTest {

    @Test
    public void thePickerListsBatteriesCancelChangesNothingAndAChoiceConnects() {
        Phone.prepare(true, true);
        BatteryStandIn chosen = App.battery("1.5.0").install();
        BatteryStandIn other = new BatteryStandIn(null, "C4:7F:51:00:00:02", "1.5.0").install();
        MainActivity activity = Phone.start();

        DeviceListActivity picker = Phone.openPicker(activity);
        // 1200 ms of scanning lets both batteries' advertisements reach the list.
        Phone.run(1200);
        ListView list = picker.findViewById(R.id.new_devices);
        assertEquals(2, list.getCount());
        // Batteries are listed in the order they are first seen, which a scan does not fix.
        TreeSet<String> rows = new TreeSet<>();
        for (int i = 0; i < 2; i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.address)).getText());
        }
        // The sorted set makes the check independent of list order; the nameless battery appears
        // as N/A.
        assertEquals("[BMS-16S C4:7F:51:00:00:01, N/A C4:7F:51:00:00:02]", rows.toString());

        picker.findViewById(R.id.btn_cancel).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's result back to the main activity, as the system would after cancel.
        Phone.returnResult(activity, picker);
        // No gatt exists for the chosen battery, so cancel started no connection.
        assertEquals(0, shadowOf(chosen.device()).getBluetoothGatts().size());
        assertEquals("", App.text(activity, 0, R.id.text_batterysize));

        shadowOf(activity).clickMenuItem(R.id.item1);
        Phone.run(1200);
        Phone.pick(activity, chosen.address);
        Phone.run(200);
        assertEquals(1, shadowOf(chosen.device()).getBluetoothGatts().size());
        assertEquals(0, shadowOf(other.device()).getBluetoothGatts().size());
        assertEquals("BMS-16S", App.text(activity, 0, R.id.text_batterysize));
        Phone.run(1000);
        // The cells tab is filled only after another 1000 ms, later than the main tab.
        assertEquals("BMS-16S", App.text(activity, 2, R.id.text_batterysizes));

        shadowOf(activity).clickMenuItem(R.id.item1);
        Phone.run(1200);
        Phone.pick(activity, other.address);
        // Picking the second battery closes the first link and opens one to the new battery.
        assertTrue(shadowOf(shadowOf(chosen.device()).getBluetoothGatts().get(0)).isClosed());
        assertEquals(1, shadowOf(other.device()).getBluetoothGatts().size());
    }
}
