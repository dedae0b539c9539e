/*
 * Turns the kit's module callbacks into intent broadcasts in the shape of a UART service.
 * initialize must run first: it fetches the manager and registers this service for state changes.
 * connect then picks or builds the module and starts the link, and received bytes and link states
 * are sent out as broadcasts. mModule is the single link this service owns; reports about any
 * other module are ignored. Writes go out as UTF-8, and their result is only logged.
 */
package com.meritsun.bmsforAndroid.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.ModuleException;
import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.constants.Constants;
import com.melrelix.modulekit.constants.UuidEntity;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.ModuleChangeConnection;
import com.melrelix.modulekit.interfaces.WriteCallback;
import com.ralbeza.bmsforAndroid.MTOperate;

import java.nio.charset.StandardCharsets;

/**
 * Bound service that carries one battery link on the modulekit and reports it with the UART
 * broadcasts that tab4activity listens for.
 */
public class UartService extends Service implements MTModuleListener, ModuleChangeConnection {
    private final static String TAG = UartService.class.getSimpleName();

    /**
     * These action strings must match what the receivers filter on; renaming one silently cuts
     * that broadcast off.
     */
    public final static String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
    public final static String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";

    private final IBinder mBinder = new LocalBinder();
    private MTModuleManager mModuleManager;
    private MTModule mModule;

    private final WriteCallback mWriteCallback = new WriteCallback() {
        @Override
        public void write(boolean success, ModuleException exception) {
            Log.d(TAG, "write " + success);
        }
    };

    /**
     * Lets a client bound in the same process get this service object and call it directly.
     */
    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Without an adapter no link is possible, so false tells the caller to stop before any
        // manager call.
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        mModuleManager = MTModuleManager.getInstance(this);
        // Registered once here; the identity check in onDeviceChangeStatus drops reports about
        // modules other than mModule.
        mModuleManager.setModuleChangeConnection(this);
        return true;
    }

    /**
     * The module chosen in the device list is reused when it has this address, so its name and
     * advertising data go with it. A module held for another address is released first.
     */
    public void connect(String address) {
        // address must not be null because equals is called on it. Holding C4:7F:51:00:00:0C and
        // connecting to C4:7F:51:00:00:0D disconnects the old link first; the same address keeps
        // it.
        if (mModule != null && !address.equals(mModule.getMacAddress())) {
            close();
        }
        MTModule chosen = MTOperate.getInstance().getMtModule();
        if (chosen != null && address.equals(chosen.getMacAddress())) {
            mModule = chosen;
        } else {
            mModule = new MTModule();
            mModule.setMacAddress(address);
        }
        // Set on both branches so bytes from this link reach didReceiveData.
        mModule.setMTModuleListener(this);
        mModuleManager.connect(mModule);
    }

    /**
     * The kit reports nothing for a link it drops on request, so the broadcast is sent here.
     */
    public void disconnect() {
        close();
        broadcastUpdate(ACTION_GATT_DISCONNECTED);
    }

    /**
     * Does nothing before the first connect, and mModule is not cleared, so a repeat call asks the
     * manager again.
     */
    public void close() {
        if (mModule != null) {
            mModuleManager.disconnect(mModule);
        }
    }

    /**
     * Dropped silently when no module exists; the bytes are sent as one call, whatever the
     * module's write mode.
     */
    public void writeRXCharacteristic(String value) {
        if (mModule != null) {
            mModule.writeData(value.getBytes(StandardCharsets.UTF_8), mWriteCallback);
        }
    }

    /**
     * The kit's setup has already written the notify characteristic's CCCD; without that
     * characteristic or its CCCD the battery has no usable UART.
     */
    public void enableTXNotification() {
        // Each step yields null when the one before it failed, so a missing module, link, service
        // or notify UUID all end in the not-supported broadcast.
        UuidEntity uuids = mModule == null ? null : mModule.getUuidEntity();
        // Finds the live gatt for this module by its MAC address in the kit's shared map.
        BluetoothGatt gatt = BaseBleManager.bluetoothGatts.get(mModule == null ? null : mModule.getMacAddress());
        BluetoothGattService service = uuids == null || gatt == null ? null : gatt.getService(uuids.getServiceUUID());
        BluetoothGattCharacteristic txChar = service == null || uuids.getNotifyUUID() == null ? null : service.getCharacteristic(uuids.getNotifyUUID());
        if (txChar == null || txChar.getDescriptor(Constants.CCCD) == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
        }
    }

    @Override
    public void didReceiveData(byte[] data) {
        // The raw bytes go out unchanged under EXTRA_DATA.
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    /**
     * The kit discovers services before it reports Connected, so both broadcasts go out together.
     */
    @Override
    public void onDeviceChangeStatus(MTModule module, ConnectionState state) {
        // Compares by identity, so only the very object passed to the manager in connect counts.
        if (module != mModule) {
            return;
        }
        if (state == ConnectionState.DeviceLinkStatus_Connected) {
            broadcastUpdate(ACTION_GATT_CONNECTED);
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
        } else if (state == ConnectionState.DeviceLinkStatus_Disconnect
                || state == ConnectionState.DeviceLinkStatus_ConnectFailed) {
            // A failed connect is sent as a disconnect too, so receivers get the same ending event
            // either way.
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }
}
