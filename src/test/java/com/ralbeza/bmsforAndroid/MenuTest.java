/*
 * Drives the options menu on a started app with no battery. item1 opens the device picker again.
 * item3 switches every tab's text to another language, and a second press switches it back to
 * English. Each step waits 1200 ms so the tabs refresh their views before the checks.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.meritsun.bmsforAndroid.bluetooth.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Joins the texts of all three tabs in tab order, each ending in " | ", so one string can be
     * compared across tabs.
     */
    private static String texts(MainActivity activity) {
        StringBuilder texts = new StringBuilder();
        for (int tab = 0; tab < 3; tab++) {
            texts.append(Phone.texts(App.tab(activity, tab).getView()));
        }
        return texts.toString();
    }

    @Test
    public void connectReopensThePickerAndLanguageSwitchesEveryTab() {
        Phone.prepare(true, true);
        MainActivity activity = Phone.start();
        // Takes the picker request made at launch, so the next request read is the one made by
        // item1.
        shadowOf(activity).getNextStartedActivityForResult();

        shadowOf(activity).clickMenuItem(R.id.item1);
        Phone.run(1200);
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.item3);
        Phone.run(1200);
        String german = texts(activity);
        // The compared prefix ends just after the Fahrenheit text: indexOf finds "°F | " and 5 is
        // that marker's length.
        assertEquals(" | Spenning | 0.00V | Kapasitet |  | Status:  | Standby | Helse:  | Perfekt | "
                + " | SPENNING  | 0.00 V | STRØM | 0 A | 0 Zyklen | -40.0℃ | -40.0°F | ",
                german.substring(0, german.indexOf("°F | ") + 5));
        assertEquals("Vent litt", App.text(activity, 2, R.id.text_worn));

        shadowOf(activity).clickMenuItem(R.id.item3);
        Phone.run(1200);
        assertEquals("Voltage", App.text(activity, 0, R.id.Text_tap4_volt));
        assertEquals("VOLTAGE ", App.text(activity, 1, R.id.text_vvo));
        assertEquals("Standby", App.text(activity, 2, R.id.text_worn));
    }
}
