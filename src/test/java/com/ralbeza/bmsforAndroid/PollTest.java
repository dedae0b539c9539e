package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BatteryStandIn;

@RunWith(RobolectricTestRunner.class)
public class PollTest {

    @Test
    public void theTwoRepliesLandInTheSharedReadings() throws Exception {
        BatteryStandIn battery = App.battery("1.6.0");
        MainActivity activity = App.connectedTo(battery, 0);
        tab4activity main = App.tab(activity, 0);
        // Clears the requests made while connecting, so the last two entries come from the ticks.
        battery.requests.clear();
        App.ticks(main, 3);

        // The command sits at characters 3 to 5: 10 asks for capacity and 02 for live data. 000E
        // is the 14-character length of a frame with no data.
        assertEquals(":001031000E05~", battery.requests.get(battery.requests.size() - 2));
        assertEquals(":000250000E03~", battery.requests.get(battery.requests.size() - 1));
        assertEquals(1, battery.writes.get(0)[0]);
        assertEquals("012C", PrmInfo.EnergyDesign);
        assertEquals("20261216120000", main.mDataInfo.Rtc_Year);
        assertEquals("0CE4", DataInfo.Vcell[0]);
        assertEquals("0D7A", DataInfo.Vcell[15]);
        assertEquals("0064", DataInfo.CurrC);
        assertEquals("0000", DataInfo.CurrD);
        assertEquals("46", DataInfo.Temperature[0]);
        assertEquals("0002", PrmInfo.workState);
        assertEquals("0640", DataInfo.DchgNum);
        assertEquals("0672", DataInfo.ChgNum);
        assertEquals("4C", DataInfo.pEng);
    }
}
