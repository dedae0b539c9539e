/*
 * Connects the app to App.battery, runs three send ticks and redraws the main tab, then checks the
 * voltage, state, health, capacity and progress ring.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

    @Test
    public void theMainTabShowsWhatTheBatteryAnswered() throws Exception {
        MainActivity activity = App.connectedTo(App.battery("1.5.0"), 0);
        tab4activity main = App.tab(activity, 0);
        App.ticks(main, 3);
        main.MainView_show();

        assertEquals("54.00V", App.text(activity, 0, R.id.TextView_Voltage_view));
        assertEquals("Discharging", App.text(activity, 0, R.id.TextView_State_view));
        // 1600 discharges falls between 1500 and 4999, which DisplayRulesTest shows reads as Good.
        assertEquals("Good", App.text(activity, 0, R.id.TextView_Healthy_view));
        assertEquals("150.00AH", App.text(activity, 0, R.id.TextView_Current_view));
        // The ring's progress equals the battery's stateOfCharge of 76.
        assertEquals(76, ((CompletedView) main.getView().findViewById(R.id.tasks_view)).mProgress);
    }
}
