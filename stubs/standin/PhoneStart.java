// The start: runs the app under Robolectric with the battery stand-in and prints the three tabs.
package standin;

import android.app.Fragment;

import com.ralbeza.bmsforAndroid.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

/**
 * The start: runs MainActivity under Robolectric with one battery stand-in in range, chooses it
 * in the picker, lets the app run about ten seconds and prints what each tab shows.
 * Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    @Test
    public void run() {
        // Robolectric prints every broadcast it delivers on stderr; the phone's screen is stdout.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        Phone.prepare(true, true);
        BatteryStandIn battery = new BatteryStandIn("BMS-16S", "C4:7F:51:00:00:01", "1.6.0");
        Arrays.fill(battery.cellMillivolts, 3300);
        battery.chargeCurrent = 100;
        battery.temperatures[0] = 25;
        battery.workState = 0x0001;
        battery.dischargeCount = 120;
        battery.chargeCount = 118;
        battery.stateOfCharge = 76;
        battery.designCapacity = 200;
        battery.install();

        MainActivity activity = Phone.start();
        Phone.pick(activity, battery.address);
        Phone.run(10000);

        String[] titles = {"Battery", "Meters", "Cells"};
        for (int i = 0; i < 3; i++) {
            Fragment tab = activity.getFragmentManager().getFragments().get(i);
            System.out.println(titles[i] + ": " + Phone.texts(tab.getView()));
        }
        System.out.println("Last message: " + ShadowToast.getTextOfLatestToast());
    }
}
