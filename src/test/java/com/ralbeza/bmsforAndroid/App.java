package com.ralbeza.bmsforAndroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import standin.BatteryStandIn;
import standin.Phone;

/** What the app tests share: a started app, its tabs and the texts they show. */
class App {

    /** The app started on a phone with Bluetooth and BLE on, connected to this battery. */
    static MainActivity connectedTo(BatteryStandIn battery, long runMillis) {
        Phone.prepare(true, true);
        battery.install();
        MainActivity activity = Phone.start();
        Phone.pick(activity, battery.address);
        Phone.run(runMillis);
        return activity;
    }

    /** A battery whose readings differ field by field. */
    static BatteryStandIn battery(String firmware) {
        BatteryStandIn battery = new BatteryStandIn("BMS-16S", "C4:7F:51:00:00:01", firmware);
        for (int i = 0; i < 16; i++) {
            battery.cellMillivolts[i] = 3300 + 10 * i;
        }
        battery.chargeCurrent = 100;
        battery.temperatures[0] = 30;
        battery.workState = 0x0002;
        battery.dischargeCount = 1600;
        battery.chargeCount = 1650;
        battery.stateOfCharge = 76;
        battery.designCapacity = 300;
        return battery;
    }

    /**
     * Counted send ticks: each is handled and all it set going runs, while the ticks that the
     * fragment's own 800 ms Timer queues meanwhile are dropped.
     */
    static void ticks(tab4activity main, int count) throws ReflectiveOperationException {
        Field field = tab4activity.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Handler timerTicks = (Handler) field.get(main);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < count; i++) {
            timerTicks.removeMessages(tab4activity.MESSAGE_CMD_SEND);
            main.MosCState();
            while (!looper.isIdle()) {
                timerTicks.removeMessages(tab4activity.MESSAGE_CMD_SEND);
                looper.runOneTask();
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(Activity activity, int index) {
        return (T) activity.getFragmentManager().getFragments().get(index);
    }

    static String text(Activity activity, int tab, int id) {
        return ((TextView) tab(activity, tab).getView().findViewById(id)).getText().toString();
    }
}
