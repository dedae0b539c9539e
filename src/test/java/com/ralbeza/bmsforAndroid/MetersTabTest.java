package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetersTabTest {

    @Test
    public void theMetersTabShowsWhatTheBatteryAnswered() throws Exception {
        MainActivity activity = App.connectedTo(App.battery("1.5.0"), 0);
        App.ticks(App.tab(activity, 0), 3);
        Tab0Activity meters = App.tab(activity, 1);
        meters.init();

        assertEquals("54.00 V", App.text(activity, 1, R.id.TextView_VoltAll));
        assertEquals("5.00 A", App.text(activity, 1, R.id.TextView_chgcurr));
        assertEquals("1600 Cycles", App.text(activity, 1, R.id.TextView_cycles));
        assertEquals("30.0℃", App.text(activity, 1, R.id.TextView_Temp));
        // 30 ℃ becomes 30 * 9 / 5 + 32 = 86 ℉ in the second temperature field.
        assertEquals("86.0°F", App.text(activity, 1, R.id.TextView_Temp2));
        assertEquals(70, ((ProgressBar) meters.getView().findViewById(R.id.progress_bar_h)).getProgress());
        // 54 V turns the voltage pointer to 54 * 78 / 22 - 78 degrees, 5 A of charge the current
        // pointer to 5 * 105 / 60 + 28.
        assertEquals(113, meters.src_degrees1);
        assertEquals(36, meters.src_degrees2);
        assertNotNull(((ImageView) meters.getView().findViewById(R.id.iv_speed_pointe1)).getDrawable());
        assertNotNull(((ImageView) meters.getView().findViewById(R.id.iv_speed_pointe2)).getDrawable());
    }
}
