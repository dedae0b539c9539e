/*
 * Scans for BLE modules and manages their GATT links from one shared instance. Scan results are
 * posted onto a handler, merged into a list keyed by MAC address, and reported to the scan
 * callback once per second until stopScan. connect records the module in connectedModules and
 * connectionStates, then opens the link with gattCallback. When the link is up, services are
 * discovered and a private service is tried before a generic one; setup enables notifications,
 * requests system-info reads, marks the link connected and informs the ModuleChangeConnection
 * listener. Firmware reads set a serviceEnum and version shared by all links, and each write
 * completion is passed to a queued handshake or write callback.
 */
package com.melrelix.modulekit;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.melrelix.modulekit.base.BaseBleManager;
import com.melrelix.modulekit.base.GattEventListener;
import com.melrelix.modulekit.constants.Constants;
import com.melrelix.modulekit.constants.UuidEntity;
import com.melrelix.modulekit.enums.BluetoothState;
import com.melrelix.modulekit.enums.ConnectionState;
import com.melrelix.modulekit.enums.ServiceEnum;
import com.melrelix.modulekit.enums.Version;
import com.melrelix.modulekit.interfaces.HandshakeCallback;
import com.melrelix.modulekit.interfaces.MTModuleListener;
import com.melrelix.modulekit.interfaces.ModuleChangeConnection;
import com.melrelix.modulekit.interfaces.ScanMTModuleCallback;
import com.melrelix.modulekit.interfaces.WriteCallback;
import com.melrelix.modulekit.scan.LegacyBleScanner;
import com.melrelix.modulekit.scan.LollipopBleScanner;
import com.melrelix.modulekit.scan.ScanResultCallback;
import com.melrelix.modulekit.utils.BleLogger;
import com.melrelix.modulekit.utils.ScanRecordUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scan bookkeeping is changed only inside runnables posted to the handler, but the GATT listener
 * methods update connectedModules and connectionStates directly, not through the handler, and
 * neither side takes a lock.
 */
public class MTModuleManager {

    /**
     * Set lazily by getInstance and then kept for the life of the process.
     */
    private static MTModuleManager instance;
    /**
     * Replaced by every startScan and read on each tick of reportRunnable.
     */
    private ScanMTModuleCallback scanCallback;
    /**
     * Holds the application context rather than whatever was passed in, since the instance lives
     * in a static field.
     */
    private Context appContext;
    private ModuleChangeConnection moduleChangeConnection;

    /**
     * Modules in order of first sighting; the same list object is passed to the callback on every
     * tick, so rssi updates show in entries already reported.
     */
    private LinkedList<MTModule> scannedModules = new LinkedList<>();
    /**
     * Index over scannedModules by MAC address, used to detect repeat sightings; the two are
     * always cleared together.
     */
    private HashMap<String, MTModule> modulesByAddress = new HashMap<>();
    /**
     * Holds a module from the moment connect is called, so it covers links still connecting as
     * well as connected ones; every GATT callback finds its module here by device address.
     */
    private HashMap<String, MTModule> connectedModules = new HashMap<>();
    /**
     * Maps an address to one of the state codes below; the disconnect handling compares this value
     * with stateConnected.
     */
    private HashMap<String,Integer> connectionStates = new HashMap<>();
    /**
     * Scan results and the report loop both run through this handler, so they never interleave
     * with each other.
     */
    private Handler handler = new Handler();

    /**
     * One value shared by all links: reset at each successful discovery, set by service setup and
     * firmware reads, and copied onto a module in onConnected.
     */
    private ServiceEnum serviceEnum = ServiceEnum.UnSopport;
    /**
     * Set only from the firmware string in updateSystemInfo; like serviceEnum, it is not kept per
     * module.
     */
    private Version version = Version.UNDEFIND;

    /**
     * Stores only the application context; no Bluetooth work starts here.
     */
    public MTModuleManager(Context context) {

        this.appContext = context.getApplicationContext();
    }

    /**
     * Double-checked locking: the context matters only on the first call, and later calls return
     * the existing instance whatever context they pass.
     */
    public static MTModuleManager getInstance(Context context) {

        if (instance == null) {

            synchronized (MTModuleManager.class) {

                // Checked again under the lock because another thread may have created the
                // instance between the first check and taking the lock.
                if (instance == null) {

                    instance = new MTModuleManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Returns NotSupported when the device lacks the BLE feature; otherwise the adapter's enabled
     * flag becomes PowerOn or PowerOff.
     */
    public BluetoothState checkBluetoothState() {

        PackageManager pm = appContext.getPackageManager();

        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            return BluetoothState.BluetoothStateNotSupported;
        }

        if (appContext != null) {

            BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);

            boolean enable = bluetoothManager.getAdapter().isEnabled();

            return enable ? BluetoothState.BluetoothStatePowerOn : BluetoothState.BluetoothStatePowerOff;
        } else {

            return BluetoothState.BluetoothStatePowerOff;
        }
    }

    // Reports the scanned modules to the callback once per second while scanning
    private Runnable reportRunnable = new Runnable() {

        @Override
        public void run() {

            if (scanCallback != null) {

                scanCallback.onScannedMTModule(scannedModules);
            }

            // Reschedules itself, so the loop runs until stopScan removes it; startScan posts the
            // first run right away, so the first report can hold an empty list.
            handler.postDelayed(reportRunnable, 1000);
        }
    };

    /**
     * While a scan runs, only the collected results are emptied, and the scanner and the earlier
     * callback stay as they are, so the callback argument is not used; otherwise a full startScan
     * runs with it.
     */
    public void reStartScan(ScanMTModuleCallback callback) {

        if (scanning) {

            scannedModules.clear();
            modulesByAddress.clear();
        } else {

            startScan(callback);
        }
    }

    public void startScan(ScanMTModuleCallback callback) {

        scanning = true;
        // A scan already running has its report loop, which the post below replaces.
        handler.removeCallbacks(reportRunnable);
        handler.post(reportRunnable);
        this.scanCallback = callback;
        // Cleared so modules from an earlier scan neither appear in the new list nor block new
        // entries as duplicates.
        scannedModules.clear();
        modulesByAddress.clear();

        // Below API 21 the legacy scanner is used, from 21 on the Lollipop one; each is
        // initialised before starting, and both deliver to scanResultCallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            LegacyBleScanner bleScanner = LegacyBleScanner.getInstance(appContext);
            bleScanner.init();
            bleScanner.startScan(scanResultCallback);
        } else {

            LollipopBleScanner bleScanner = LollipopBleScanner.getInstance(appContext);
            bleScanner.init();
            bleScanner.startScan(scanResultCallback);
        }
    }

    /**
     * Ends the report loop and the scanner but keeps scannedModules, so the last list stays
     * readable.
     */
    public void stopScan() {

        scanning = false;
        handler.removeCallbacks(reportRunnable);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            LegacyBleScanner bleScanner = LegacyBleScanner.getInstance(appContext);
            bleScanner.stopScan();
        } else {

            LollipopBleScanner bleScanner = LollipopBleScanner.getInstance(appContext);
            bleScanner.stopScan();
        }
    }

    /**
     * Read only by reStartScan to choose between clearing results and a full start.
     */
    private boolean scanning = false;

    /**
     * Codes stored in connectionStates: connect writes stateConnecting, a finished service setup
     * writes stateConnected, and the two teardown paths write stateDisconnected or
     * stateConnectFailed just before removing the entry.
     */
    private int stateIdle = 0;
    private int stateConnecting = 1;
    private int stateConnected = 2;
    private int stateDiscovering = 3;
    private int stateReserved4 = 4;
    private int stateReserved5 = 5;
    private int stateReserved6 = 6;
    private int stateDisconnected = -1;
    private int stateConnectFailed = -2;

    /**
     * Bridges either scanner to onDeviceFound, passing device, rssi and raw scan record unchanged.
     */
    private ScanResultCallback scanResultCallback = new ScanResultCallback() {

        @Override
        public void onDeviceScanned(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            Log.i("main_taj", "device=" + device.getAddress());
            onDeviceFound(device, rssi, scanRecord);
        }
    };

    /**
     * The work is posted to the handler so that list and map changes happen on the handler's
     * thread, the same thread that runs the report loop.
     */
    private void onDeviceFound(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

        handler.post(new Runnable() {

            @Override
            public void run() {

                String macAddress = device.getAddress();
                Log.v("tag", device.getAddress());
                // A first sighting creates the module; later sightings update only rssi and
                // lastUpdate, so name and advertising data stay as parsed from the first packet.
                if (!modulesByAddress.containsKey(macAddress)) {

                    MTModule mtModule = new MTModule();
                    mtModule.setRssi(rssi);
                    mtModule.setMacAddress(macAddress);
                    String name = device.getName();
                    // A null or empty device name is stored as "N/A".
                    mtModule.setName(name == null || "".equals(name) ? "N/A" : name);
                    mtModule.setLastUpdate(System.currentTimeMillis());
                    JSONObject jsonObject = ScanRecordUtils.parseScanRecord(scanRecord);
                    // optString yields an empty string rather than null when the parsed record has
                    // no manufacturerData key.
                    String data = jsonObject.optString("manufacturerData");
                    mtModule.setAdvertisingData(ScanRecordUtils.parseManufacturerData(data));
                    scannedModules.add(mtModule);
                    modulesByAddress.put(macAddress, mtModule);
                } else {

                    MTModule mtModule = modulesByAddress.get(macAddress);
                    mtModule.setRssi(rssi);
                    mtModule.setLastUpdate(System.currentTimeMillis());
                }
            }
        });
    }

    public ModuleChangeConnection getModuleChangeConnection() {

        return moduleChangeConnection;
    }

    public void setModuleChangeConnection(ModuleChangeConnection moduleChangeConnection) {

        this.moduleChangeConnection = moduleChangeConnection;
    }

    /**
     * Does nothing when the address is already tracked, so a second call while connecting or
     * connected opens no new link; the module is stored before connecting so callbacks can find
     * it.
     */
    public void connect(MTModule mtModule) {

        if (!connectedModules.containsKey(mtModule.getMacAddress())) {

            connectionStates.put(mtModule.getMacAddress(), stateConnecting);
            mtModule.setConnectionState(ConnectionState.DeviceLinkStatus_Connecting);
            connectedModules.put(mtModule.getMacAddress(), mtModule);
            BaseBleManager.getInstance().connectToDevice(appContext, mtModule.getMacAddress(), gattCallback);
        }
    }

    /**
     * Removes both entries before asking for the disconnect, so the later disconnect callback
     * finds no stateConnected and no module and reports nothing; the module's own connectionState
     * is not changed here.
     */
    public void disconnect(MTModule mtModule) {

        connectionStates.remove(mtModule.getMacAddress());
        connectedModules.remove(mtModule.getMacAddress());
        BaseBleManager.getInstance().disconnectDevice(mtModule.getMacAddress());
    }

    private GattEventListener gattCallback = new GattEventListener() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            // A success status with a new state goes by that state; a failure status is handled
            // the same way whatever the new state is.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {

                    BleLogger.log("STATE_STATE_CONNECTED");
                    // The link stays at stateConnecting through discovery; only a finished service
                    // setup moves it to stateConnected.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                    BleLogger.log("STATE_DISCONNECTED");

                    // Only a link that reached stateConnected, which is set after service setup,
                    // reports code 6200 as a disconnect. A drop at any earlier stage reports 6201
                    // as a connect failure. An address whose entry is already gone has been
                    // reported, and its module is no longer found.
                    if (Integer.valueOf(stateConnected).equals(connectionStates.get(gatt.getDevice().getAddress()))) {

                        handleDisconnect(gatt.getDevice().getAddress(), new ModuleException(6200, "disconnect"));
                    } else {

                        handleConnectFailure(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
                    }
                }
            } else {

                BleLogger.log("STATE_CONNECTFAILED");

                // A failure on a link that had finished setup counts as a disconnect, anything
                // earlier as a connect failure.
                if (Integer.valueOf(stateConnected).equals(connectionStates.get(gatt.getDevice().getAddress()))) {

                    handleDisconnect(gatt.getDevice().getAddress(), new ModuleException(6200, "disconnect"));
                } else {

                    handleConnectFailure(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
                }
            }
        }

        // Only successful reads reach updateSystemInfo; these answer the system-info reads
        // requested during service setup.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                updateSystemInfo(gatt, characteristic);
            }
        }

        // Passes each notification's raw value to the module's listener; the value is dropped when
        // the address is not tracked or no listener is set.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            Log.v("char_tag", "CharacteristicChanged");

            MTModule module = connectedModules.get(gatt.getDevice().getAddress());

            if (module != null) {

                MTModuleListener moduleListener = module.getMTModuleListener();

                if (moduleListener != null) {

                    byte[] value = characteristic.getValue();
                    moduleListener.didReceiveData(value);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.v("tag", "ServiceDiscovered");

            // A discovery with a non-success status is reported as a connect failure at the end.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Reset before matching, so a value left by an earlier link does not carry over
                // into this setup.
                serviceEnum = ServiceEnum.UnSopport;
                boolean setup = false;
                List<BluetoothGattService> services = gatt.getServices();

                for (BluetoothGattService service : services) {

                    UUID serviceUUID = service.getUuid();

                    for (int i = 0; i < Constants.PRIVATE_UUIDS.length; i++) {

                        // Each row holds the service UUID at index 0 and the two characteristic
                        // UUIDs at 1 and 2, which is how setupPrivateService reads them.
                        UUID[] privateService = Constants.PRIVATE_UUIDS[i];

                        UUID privateServiceUUID = privateService[0];

                        if (privateServiceUUID.equals(serviceUUID)) {

                            setup = setupPrivateService(gatt, service, privateService);

                            if (setup) {
                                break;
                            }
                        }
                    }
                }

                // The generic fallback accepts the first service that has two characteristics with
                // the exact property sets listed there. It is not tried on a link that a failed
                // private service already ended.
                if (!setup && connectedModules.containsKey(gatt.getDevice().getAddress())) {

                    for (BluetoothGattService service : services) {

                        setup = setupGenericService(gatt, service);

                        if (setup) {
                            break;
                        }
                    }
                }

                // Neither service kind worked: the failure is reported, then the link is closed
                // here.
                if (!setup) {

                    handleConnectFailure(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
                    gatt.disconnect();
                    gatt.close();
                }
            } else {

                handleConnectFailure(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        // Each completion uses at most one callback: a pending handshake callback is taken first,
        // and only when none is pending is a write callback taken. Success status maps to true,
        // any other status to false.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.e("char_tag", "CharacteristicWrite");

            MTModule module = connectedModules.get(gatt.getDevice().getAddress());

            if (module != null) {

                HandshakeCallback handshakeCallback = module.pollHandshakeCallback();

                if (handshakeCallback != null) {

                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        handshakeCallback.handshake(true);
                    } else {

                        handshakeCallback.handshake(false);
                    }
                } else {

                    WriteCallback writeCallback = module.pollWriteCallback();

                    if (writeCallback != null) {

                        if (status == BluetoothGatt.GATT_SUCCESS) {

                            writeCallback.write(true, null);
                        } else {

                            writeCallback.write(false, null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Dispatches on characteristic UUID and stores values in the module's systemInfos under fixed
     * keys. With no module tracked for the address, the values are dropped, but a firmware read
     * still updates version and serviceEnum.
     */
    private void updateSystemInfo(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        MTModule module = connectedModules.get(gatt.getDevice().getAddress());

        if (characteristic.getUuid().equals(Constants.MANUFACTURER_CHARACTER_UUID)) {

            String manufacturer = characteristic.getStringValue(0);

            if (module != null) {

                module.getSystemInfos().put("Manufacturer", manufacturer);
            }

            // When the manufacturer string differs from the expected value the link is torn down
            // and closed; a tracked module is marked Disconnect and the listener receives that
            // state.
            if (!manufacturer.equals("Acme Devices")) {

                handleDisconnect(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
                gatt.disconnect();
                gatt.close();
            }
        } else if (characteristic.getUuid().equals(Constants.MODLENUMBER_CHARACTER_UUID)) {

            if (module != null) {

                module.getSystemInfos().put("Model", characteristic.getStringValue(0));
            }
        } else if (characteristic.getUuid().equals(Constants.SERIALNUMBER_CHARACTER_UUID)) {

            String serialNumber = characteristic.getStringValue(0);

            if (module != null) {

                // Drops the last character of the serial number, so a 13-character value is stored
                // as its first 12.
                module.getSystemInfos().put("Mac Address", serialNumber.substring(0, serialNumber.length() - 1));
            }
        } else if (characteristic.getUuid().equals(Constants.HARDWARE_CHARACTER_UUID)) {

            if (module != null) {

                module.getSystemInfos().put("Hardware Version", characteristic.getStringValue(0));
            }
        } else if (characteristic.getUuid().equals(Constants.FIRMWARE_CHARACTER_UUID)) {

            String firmware = characteristic.getStringValue(0);

            if (module != null) {

                module.getSystemInfos().put("Firmware Version", firmware);
            }

            // find() takes the first digits.digits.digits run anywhere in the string, e.g.
            // "V2.4.1" gives "2.4.1".
            String patternStr = "[0-9]+\\.[0-9]+\\.[0-9]+";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(firmware);

            // Map the firmware's major.minor.patch version to the protocol version and service mode
            if (matcher.find()) {

                String data = matcher.group(0);
                BleLogger.log("data", data);
                String[] split = data.split("\\.");

                // Traced: 1.5.0 gives VERSIONBASE and Once; 1.5.2 fails the second test and meets
                // the third, giving VERSION1_6_0 and Dis; 2.4.1 gives VERSION2_3_0 and Dis; 4.0.0
                // reaches the last else, which sets VERSION3_1_0 and leaves serviceEnum unchanged.
                if (Integer.parseInt(split[0]) == 0 && Integer.parseInt(split[1]) <= 9 && Integer.parseInt(split[2]) <= 7) {
                    version = Version.VERSIONBASE;
                    serviceEnum = ServiceEnum.Once;
                } else if (Integer.parseInt(split[0]) == 1 && Integer.parseInt(split[1]) < 6 && Integer.parseInt(split[2]) == 0) {
                    version = Version.VERSIONBASE;
                    serviceEnum = ServiceEnum.Once;
                } else if (Integer.parseInt(split[0]) == 1 && Integer.parseInt(split[1]) <= 99) {
                    version = Version.VERSION1_6_0;
                    serviceEnum = ServiceEnum.Dis;
                } else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) < 3) {
                    version = Version.VERSIONBASE;
                    serviceEnum = ServiceEnum.Once;
                } else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) <= 99) {
                    version = Version.VERSION2_3_0;
                    serviceEnum = ServiceEnum.Dis;
                } else if (Integer.parseInt(split[0]) == 3 && Integer.parseInt(split[1]) < 1) {
                    version = Version.VERSIONBASE;
                    serviceEnum = ServiceEnum.Once;
                } else if (Integer.parseInt(split[0]) == 3 && Integer.parseInt(split[1]) <= 99) {
                    version = Version.VERSION3_1_0;
                    serviceEnum = ServiceEnum.Dis;
                } else {
                    version = Version.VERSION3_1_0;
                }
            } else {

                // No version number in the string: VERSIONBASE is set and serviceEnum keeps its
                // value.
                version = Version.VERSIONBASE;
            }

            // Only a Dis result is copied onto the module; a Once result leaves the module with
            // what onConnected set.
            if (serviceEnum == ServiceEnum.Dis && module != null) {

                module.setServiceEnum(serviceEnum);
            }
        } else if (characteristic.getUuid().equals(Constants.SOFTWARE_CHARACTER_UUID)) {

            if (module != null) {

                module.getSystemInfos().put("Software Version", characteristic.getStringValue(0));
            }
        }
    }

    /**
     * Property sets are compared for equality, so a characteristic with any extra bit, such as
     * NOTIFY together with READ, is not counted.
     */
    private boolean setupGenericService(BluetoothGatt gatt, BluetoothGattService service) {

        boolean setup = false;
        UuidEntity uuidEntity = new UuidEntity();
        int num = 0;
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

        // A usable service has exactly one notify and one write characteristic
        for (BluetoothGattCharacteristic characteristic : characteristics) {

            if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    || characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE
                    || characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    || characteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {

                // Every matching characteristic is counted, so a third match gives 3 and rejects
                // the service; two write matches leave the notify UUID null, which fails the check
                // as well.
                num++;
                uuidEntity.setServiceUUID(service.getUuid());

                if (characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {

                    uuidEntity.setNotifyUUID(characteristic.getUuid());
                } else {

                    uuidEntity.setWriteUUID(characteristic.getUuid());
                }
            }
        }

        if (num == 2 && uuidEntity.getNotifyUUID() != null && uuidEntity.getWriteUUID() != null) {

            // Dis for now; it becomes Once below when the device has no system-info service.
            serviceEnum = ServiceEnum.Dis;
            BluetoothGattCharacteristic c = service.getCharacteristic(uuidEntity.getNotifyUUID());

            if (c != null) {

                gatt.setCharacteristicNotification(c, true);
                BluetoothGattDescriptor d = c.getDescriptors().get(0);

                if (d != null) {

                    // The descriptor write goes through BaseBleManager and addresses the CCCD by
                    // its UUID.
                    BaseBleManager.getInstance().writeDescripter(gatt.getDevice().getAddress(),
                            uuidEntity.getServiceUUID(), uuidEntity.getNotifyUUID(),
                            Constants.CCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }

            // Blocks the calling thread for 20 ms before the system-info reads are requested.
            SystemClock.sleep(20);
            BluetoothGattService sysInfoService = gatt.getService(Constants.SYSINFO_SERVICE_UUID);

            if (sysInfoService != null) {

                for (BluetoothGattCharacteristic characteristic : sysInfoService.getCharacteristics()) {

                    // One read per characteristic of the system-info service; each result comes
                    // back through onCharacteristicRead into updateSystemInfo.
                    BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), Constants.SYSINFO_SERVICE_UUID, characteristic.getUuid());
                }
            } else {

                serviceEnum = ServiceEnum.Once;
                BleLogger.log("tag", "sysInfo null");
            }

            // Together with the matching step in setupPrivateService, the only place
            // stateConnected is written, which is the value the disconnect handling checks.
            connectionStates.put(gatt.getDevice().getAddress(), stateConnected);
            BleLogger.log("STATE_CONNECTED");
            onConnected(gatt.getDevice().getAddress(), uuidEntity);

            setup = true;
        }

        return setup;
    }

    /**
     * Characteristics are matched by the UUIDs in the row; a set notify bit makes one the notify
     * end, and any other match becomes the write end. Unlike the generic path, extra property bits
     * do not matter here.
     */
    private boolean setupPrivateService(BluetoothGatt gatt, BluetoothGattService service, UUID[] uuids) {

        boolean setup = false;
        UuidEntity uuidEntity = new UuidEntity();
        int num = 0;
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

        for (BluetoothGattCharacteristic characteristic : characteristics) {

            UUID uuid = characteristic.getUuid();

            if (uuids[1].equals(uuid)
                    || uuids[2].equals(uuid)) {

                num++;
                uuidEntity.setServiceUUID(service.getUuid());

                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {

                    uuidEntity.setNotifyUUID(characteristic.getUuid());
                } else {

                    uuidEntity.setWriteUUID(characteristic.getUuid());
                }
            }
        }

        // Two UUID matches are needed; with fewer, the link is failed below.
        if (num == 2) {

            // Private services start as Once; a later firmware read can move the module to Dis.
            serviceEnum = ServiceEnum.Once;
            BluetoothGattService s = gatt.getService(uuidEntity.getServiceUUID());
            BluetoothGattCharacteristic c = s.getCharacteristic(uuidEntity.getNotifyUUID());

            if (c != null) {

                gatt.setCharacteristicNotification(c, true);
                // Here the descriptor is looked up by the CCCD UUID; a notify characteristic
                // without one gets notifications enabled locally but no descriptor write.
                BluetoothGattDescriptor d = c.getDescriptor(Constants.CCCD);

                if (d != null) {

                    BaseBleManager.getInstance().writeDescripter(gatt.getDevice().getAddress(),
                            uuidEntity.getServiceUUID(), uuidEntity.getNotifyUUID(), Constants.CCCD,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }

            SystemClock.sleep(20);
            BluetoothGattService sysInfoService = gatt.getService(Constants.SYSINFO_SERVICE_UUID);

            if (sysInfoService != null) {

                for (BluetoothGattCharacteristic characteristic : sysInfoService.getCharacteristics()) {

                    BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(),
                            Constants.SYSINFO_SERVICE_UUID, characteristic.getUuid());
                }
            } else {

                BleLogger.log("tag", "sysInfo null");
            }

            connectionStates.put(gatt.getDevice().getAddress(), stateConnected);
            BleLogger.log("STATE_CONNECTED");
            onConnected(gatt.getDevice().getAddress(), uuidEntity);

            setup = true;
        } else {

            // Removing the address from connectedModules here is what the containsKey check in
            // onServicesDiscovered detects.
            handleConnectFailure(gatt.getDevice().getAddress(), new ModuleException(6201, "connect fail"));
        }

        return setup;
    }

    /**
     * Copies the shared serviceEnum and the chosen UUIDs onto the tracked module, marks it
     * Connected and notifies the listener; it relies on connect having stored the module.
     */
    private void onConnected(String address, UuidEntity uuidEntity) {

        MTModule module = connectedModules.get(address);
        module.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
        module.setServiceEnum(serviceEnum);
        module.setUuidEntity(uuidEntity);

        if (moduleChangeConnection != null) {

            moduleChangeConnection.onDeviceChangeStatus(module, ConnectionState.DeviceLinkStatus_Connected);
        }
    }

    /**
     * The state entry and module are removed before the listener runs, so the listener sees an
     * untracked module; its queued write and handshake callbacks are cleared and never fire.
     */
    private void handleDisconnect(String address, ModuleException ex) {

        connectionStates.put(address, stateDisconnected);
        BaseBleManager.getInstance().disconnectDevice(address);
        MTModule module = connectedModules.get(address);
        connectedModules.remove(address);
        connectionStates.remove(address);

        if (module != null) {

            module.getWriteCallbacks().clear();
            module.getHandshakeCallbacks().clear();
            module.setConnectionState(ConnectionState.DeviceLinkStatus_Disconnect);

            if (moduleChangeConnection != null) {

                moduleChangeConnection.onDeviceChangeStatus(module, ConnectionState.DeviceLinkStatus_Disconnect);
            }
        }
    }

    private void handleConnectFailure(String address, ModuleException ex) {

        // As in handleDisconnect, the state entry and the module are both gone on return. The
        // module is then marked ConnectFailed and its pending write and handshake callbacks are
        // dropped.
        connectionStates.put(address, stateConnectFailed);
        // The link is released through BaseBleManager whatever stage it reached, even when the
        // GATT connection itself succeeded.
        BaseBleManager.getInstance().disconnectDevice(address);
        MTModule module = connectedModules.get(address);
        connectedModules.remove(address);
        connectionStates.remove(address);

        if (module != null) {

            module.getWriteCallbacks().clear();
            module.getHandshakeCallbacks().clear();
            module.setConnectionState(ConnectionState.DeviceLinkStatus_ConnectFailed);

            if (moduleChangeConnection != null) {

                moduleChangeConnection.onDeviceChangeStatus(module, ConnectionState.DeviceLinkStatus_ConnectFailed);
            }
        }
    }
}
