/*
 * Gives each kit test a fresh manager on a phone with Bluetooth and BLE on, plus helpers to
 * advance the main looper and to connect a module. freshKit nulls the static instance field of
 * three singleton classes by reflection and clears the static gatt map before calling
 * Phone.prepare. The next getInstance therefore builds new objects that see this test's phone.
 * Subclasses assert on the reported and received lists, which collect connection states and
 * notification bytes.
 */
package com.melrelix.modulekit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.scan.LollipopBleScanner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.BatteryStandIn;
import standin.Phone;

/**
 * The kit's callers' view: a fresh MTModuleManager on a phone with Bluetooth and BLE on. The
 * kit's singletons outlive a test, so each test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KitTestBase {
    protected MTModuleManager manager;
    protected final List<ConnectionState> reported = new ArrayList<>();
    protected final List<byte[]> received = new ArrayList<>();

    @Before
    public void freshKit() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{MTModuleManager.class, BaseBleManager.class, LollipopBleScanner.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so a null target is allowed; a class without an instance field
            // throws here and fails the test.
            instance.set(null, null);
        }
        // The gatt map is static as well, so without this its entries from a previous test would
        // survive the singleton reset above.
        BaseBleManager.bluetoothGatts.clear();
        Phone.prepare(true, true);
        manager = MTModuleManager.getInstance(RuntimeEnvironment.getApplication());
        manager.setModuleChangeConnection((module, state) -> reported.add(state));
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected MTModule connect(BatteryStandIn battery) {
        battery.install();
        MTModule module = new MTModule();
        module.setMacAddress(battery.address);
        module.setMTModuleListener(received::add);
        manager.connect(module);
        // 100 ms of simulated time lets the callbacks that connect queues on the main looper run
        // before the caller goes on to write.
        idle(100);
        return module;
    }
}
