/*
 * Starts the app with Bluetooth off and checks that it asks the user to enable it and shows a
 * toast when the user accepts. Choosing the connect menu item while the adapter is still off asks
 * again, and refusing that request shows a different toast.
 */
package com.ralbeza.bmsforAndroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class BluetoothOffTest {

    @Test
    public void theAppAsksToTurnBluetoothOnAndReportsTheAnswer() {
        Phone.prepare(false, true);
        MainActivity activity = Phone.start();

        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // receiveResult feeds the answer to the activity's result handling as if the system dialog
        // had returned it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Bluetooth has turned on", ShadowToast.getTextOfLatestToast());

        // Connect from the menu while Bluetooth is still off asks again; this time it is refused.
        shadowOf(activity).clickMenuItem(R.id.item1);
        // 1200 ms of simulated time lets the menu action run far enough to issue the second enable
        // request.
        Phone.run(1200);
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Problem in BT Turning ON ", ShadowToast.getTextOfLatestToast());
    }
}
