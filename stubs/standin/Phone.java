// STAND-IN for the rest of the phone, which Robolectric hosts: Bluetooth on, service binding, picker answers, time.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meritsun.bmsforAndroid.bluetooth.DeviceListActivity;
import com.meritsun.bmsforAndroid.bluetooth.UartService;
import com.ralbeza.bmsforAndroid.MainActivity;
import com.ralbeza.bmsforAndroid.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * STAND-IN for the rest of the phone, which Robolectric hosts: it grants Bluetooth, turns
 * Bluetooth and BLE on, lets bindService reach UartService, answers the picker request by opening
 * DeviceListActivity and choosing a battery, and lets time pass on the main looper. No app logic.
 */
public class Phone {

    public static void prepare(boolean bluetoothOn, boolean ble) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        UartService service = Robolectric.setupService(UartService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class),
                service.onBind(null));
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(100);
        return activity;
    }

    /** Answers the app's picker request by choosing the battery at this address. */
    public static void pick(Activity host, String address) {
        DeviceListActivity picker = openPicker(host);
        choose(picker, address);
        returnResult(host, picker);
    }

    /** Opens the activity that the app asked for with startActivityForResult. */
    public static DeviceListActivity openPicker(Activity host) {
        ShadowActivity.IntentForResult request = shadowOf(host).peekNextStartedActivityForResult();
        return Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
    }

    /** Waits for the battery in the picker's list and taps it. */
    public static void choose(DeviceListActivity picker, String address) {
        ListView list = picker.findViewById(R.id.new_devices);
        for (int waited = 0; waited < 5000; waited += 100) {
            run(100);
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (address.equals(((TextView) row.findViewById(R.id.address)).getText().toString())) {
                    shadowOf(list).performItemClick(i);
                    return;
                }
            }
        }
        throw new AssertionError("no battery " + address + " in the list");
    }

    /** Hands the finished picker's result back to the app. */
    public static void returnResult(Activity host, Activity picker) {
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        run(100);
    }

    /** Lets millis pass: the fragments' Timers run on real time, the main looper follows it. */
    public static void run(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Every text a view tree shows, one line. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
