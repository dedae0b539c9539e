/*
 * Checks display rules without a battery: Bluetooth starts off, so nothing connects. Each helper
 * writes hex strings into static fields of PrmInfo and DataInfo, asks one tab to redraw, and
 * returns the resulting text or view.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.Message;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

/** The rules by which the tabs turn readings into texts, fed through the shared readings. */
@RunWith(RobolectricTestRunner.class)
public class DisplayRulesTest {

    private MainActivity activity;

    @Before
    public void startWithoutBattery() {
        Phone.prepare(false, true);
        activity = Phone.start();
    }

    /**
     * Returns the main tab's state and health texts joined by a slash, read after MainView_show
     * redraws them.
     */
    private String mainTab(String workState, String chargeCurrent, String dischargeCurrent, String discharges) {
        PrmInfo.workState = workState;
        DataInfo.CurrC = chargeCurrent;
        DataInfo.CurrD = dischargeCurrent;
        DataInfo.DchgNum = discharges;
        ((tab4activity) App.tab(activity, 0)).MainView_show();
        return App.text(activity, 0, R.id.TextView_State_view) + "/" + App.text(activity, 0, R.id.TextView_Healthy_view);
    }

    @Test
    public void statusBitsComeBeforeCurrentsAndHealthFollowsTheDischargeCount() {
        // 0x05DB is 1499, 0x05DC is 1500, 0x1387 is 4999 and 0x1388 is 5000, so health moves from
        // Perfect to Good at 1500 discharges and from Good to Bad at 5000.
        assertEquals("Charging/Perfect", mainTab("0003", "0000", "0064", "05DB"));
        // Work state 0x0002 reads Discharging although only the charge current is set, because
        // status bits win over currents.
        assertEquals("Discharging/Good", mainTab("0002", "0064", "0000", "05DC"));
        // With no status bit set, a charge current of 0x32 (50) wins over the larger discharge
        // current.
        assertEquals("Charging/Good", mainTab("0000", "0032", "0064", "1387"));
        // Charge 0x31 (49) with discharge 0x32 (50) reads Discharging, while both at 49 read
        // Standby, so 49 does not count as current here.
        assertEquals("Discharging/Bad", mainTab("0000", "0031", "0032", "1388"));
        assertEquals("Standby/Bad", mainTab("0000", "0031", "0031", "FFFF"));
    }

    private TextView cellsTab(String workState, String chargeCurrent) {
        PrmInfo.workState = workState;
        DataInfo.CurrC = chargeCurrent;
        Tab1Activity cells = App.tab(activity, 2);
        cells.mHandler.handleMessage(new Message());
        return cells.getView().findViewById(R.id.text_worn);
    }

    @Test
    public void theLowestWorkStateBitNamesTheStateAndAlarmsAreRed() {
        // 0x000C sets bits 2 and 3; the lower one, bit 2, gives Overvoltage, shown in red as an
        // alarm.
        TextView status = cellsTab("000C", "0000");
        assertEquals("Overvoltage ", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        // 0x0810 sets bits 4 and 11, and the lower one, bit 4, names the state.
        status = cellsTab("0810", "0000");
        assertEquals("Over Current when Charging", status.getText().toString());
        status = cellsTab("0800", "0000");
        assertEquals("Low Temp When Discharging", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        // With bit 9 set, a charge current of 0x0A (10) reads Standby in white, while 9 reads Low
        // Temp When Charging.
        status = cellsTab("0200", "000A");
        assertEquals("Standby", status.getText().toString());
        assertEquals(Color.WHITE, status.getCurrentTextColor());
        status = cellsTab("0200", "0009");
        assertEquals("Low Temp When Charging", status.getText().toString());
        status = cellsTab("0001", "0000");
        assertEquals("Charging", status.getText().toString());
        assertEquals(Color.WHITE, status.getCurrentTextColor());
    }

    private String metersCurrent(String chargeCurrent, String dischargeCurrent) {
        DataInfo.CurrC = chargeCurrent;
        DataInfo.CurrD = dischargeCurrent;
        ((Tab0Activity) App.tab(activity, 1)).init();
        return App.text(activity, 1, R.id.TextView_chgcurr);
    }

    @Test
    public void chargeWinsDischargeIsNegativeAndBelowHalfAnAmpIsZero() {
        // Currents count in 0.05 A steps, so 0x64 (100) is 5.00 A; when both currents are equal,
        // the charge side is shown.
        assertEquals("5.00 A", metersCurrent("0064", "0064"));
        // 0x32 (50) of discharge shows as -2.50 A, since the charge of 9 steps, 0.45 A, is below
        // half an amp.
        assertEquals("-2.50 A", metersCurrent("0009", "0032"));
        // 1 A of discharge turns the current pointer to (30 - 1 / 2) * 78 / 22 - 78 degrees.
        assertEquals("-1.00 A", metersCurrent("0000", "0014"));
        // 29.5 * 78 / 22 is about 104.6, and minus 78 leaves about 26.6, kept as 26.
        assertEquals(26, ((Tab0Activity) App.tab(activity, 1)).src_degrees2);
        // Both currents at 9 steps, 0.45 A, are below half an amp, so the text is "0 A" with no
        // decimals.
        assertEquals("0 A", metersCurrent("0009", "0009"));
    }
}
