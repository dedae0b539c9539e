/*
 * Removes the Meters and Cells tab fragments and changes the battery size name. It then checks
 * that the Cells view kept from before the removal still shows the old text after 2500 ms.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class TabRefreshTest {

    @Test
    public void aTabWhoseViewIsGoneStopsRefreshing() {
        Phone.prepare(false, true);
        MainActivity activity = Phone.start();
        TextView cellsName = App.tab(activity, 2).getView().findViewById(R.id.text_batterysizes);
        String shown = cellsName.getText().toString();

        activity.getFragmentManager().beginTransaction().remove(App.tab(activity, 1))
                .remove(App.tab(activity, 2)).commitNow();
        // The new name would reach the Cells view if that tab's refresh still ran.
        DataInfo.BatterySizeNum = "BMS-16S";
        Phone.run(2500);

        assertEquals(shown, cellsName.getText().toString());
    }
}
