/*
 * Connects the app to a battery with distinct readings and runs three send ticks so its answers
 * are stored. The cells tab's handler then redraws, and the test checks the sixteen cell voltages,
 * the battery name, the timestamp format, and the status text and colour.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Message;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellsTabTest {

    @Test
    public void theCellsTabShowsWhatTheBatteryAnswered() throws Exception {
        MainActivity activity = App.connectedTo(App.battery("1.5.0"), 0);
        App.ticks(App.tab(activity, 0), 3);
        Tab1Activity cells = App.tab(activity, 2);
        // Calling handleMessage directly redraws the tab now instead of waiting for its own timer.
        cells.mHandler.handleMessage(new Message());

        int[] ids = {R.id.text_cell1, R.id.text_cell2, R.id.text_cell3, R.id.text_cell4, R.id.text_cell5,
                R.id.text_cell6, R.id.text_cell7, R.id.text_cell8, R.id.text_cell9, R.id.text_cell10,
                R.id.text_cell11, R.id.text_cell12, R.id.text_cell13, R.id.text_cell14, R.id.text_cell15,
                R.id.text_cell16};
        for (int i = 0; i < 16; i++) {
            // Cell i was set to 3300 + 10 * i millivolts, so cell 1 shows 3.30V and cell 16 shows
            // 3.45V.
            assertEquals(String.format("%.2fV", 3.30 + 0.01 * i), App.text(activity, 2, ids[i]));
        }
        assertEquals("BMS-16S", App.text(activity, 2, R.id.text_batterysizes));
        assertTrue(App.text(activity, 2, R.id.text_time).matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d"));
        TextView status = cells.getView().findViewById(R.id.text_worn);
        // The battery's work state 0x0002 reads as Discharging in white, even though its charge
        // current is 100.
        assertEquals("Discharging ", status.getText().toString());
        assertEquals(Color.WHITE, status.getCurrentTextColor());
    }
}
