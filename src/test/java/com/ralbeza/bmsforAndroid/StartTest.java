/*
 * Starts MainActivity with Bluetooth and BLE on and no battery. It checks the three action bar
 * tabs, which tab fragment is visible, the start values each tab shows, tab switching and the
 * picker request made at launch. It also checks that turning to landscape keeps the same activity
 * and its contents. Phone.run lets real time and the main looper pass between steps, because the
 * tabs refresh on timers.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.res.Configuration;

import com.meritsun.bmsforAndroid.bluetooth.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void threeTabsShowStartValuesAndThePickerOpens() {
        Phone.prepare(true, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A short run lets the tab fragments attach before their visibility is checked.
        Phone.run(100);
        MainActivity activity = controller.get();

        ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals("Battery", actionBar.getTabAt(0).getText());
        assertEquals("Meters", actionBar.getTabAt(1).getText());
        assertEquals("Cells", actionBar.getTabAt(2).getText());
        assertTrue(App.tab(activity, 0) instanceof tab4activity);
        assertTrue(App.tab(activity, 0).isVisible());
        assertFalse(App.tab(activity, 2).isVisible());

        // 1200 ms gives the refresh timers time to write the start values into all three tabs,
        // including the hidden ones.
        Phone.run(1200);
        assertEquals("0.00V", App.text(activity, 0, R.id.TextView_Voltage_view));
        assertEquals("Standby", App.text(activity, 0, R.id.TextView_State_view));
        assertEquals("Perfect", App.text(activity, 0, R.id.TextView_Healthy_view));
        assertEquals("0.00 V", App.text(activity, 1, R.id.TextView_VoltAll));
        assertEquals("0 A", App.text(activity, 1, R.id.TextView_chgcurr));
        assertEquals("0 Cycles", App.text(activity, 1, R.id.TextView_cycles));
        assertEquals("0.00V", App.text(activity, 2, R.id.text_cell16));
        assertEquals("Standby", App.text(activity, 2, R.id.text_worn));

        actionBar.getTabAt(2).select();
        Phone.run(100);
        assertTrue(App.tab(activity, 2).isVisible());
        assertFalse(App.tab(activity, 0).isVisible());

        // The app asked for the picker on its own at launch, with no menu press.
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Turning the phone keeps the app, its tabs and what they show.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Swapping width and height along with the orientation makes the change a real rotation of
        // the screen.
        turned.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(turned);
        Phone.run(1200);
        // The same instance means the configuration change did not recreate the activity.
        assertSame(activity, controller.get());
        assertEquals(3, activity.getActionBar().getTabCount());
        assertEquals("0.00V", App.text(activity, 0, R.id.TextView_Voltage_view));
    }
}
