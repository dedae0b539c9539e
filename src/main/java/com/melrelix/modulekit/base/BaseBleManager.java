/*
 * Keeps one BluetoothGatt per device address and runs GATT reads and writes for all devices one at
 * a time through a single FIFO queue whose head is the request in flight. A public read or write
 * resolves the service, characteristic and descriptor from the device's GATT, then enqueues a
 * request, which starts at once only if the queue was empty. When the stack reports a completion,
 * or refuses to start the operation, completed calls processNext, which removes the head and
 * starts the next request. Each GATT call is posted to a Handler. A dropped link removes that
 * device's pending requests. Every callback is forwarded to one shared listener.
 */
package com.melrelix.modulekit.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.melrelix.modulekit.utils.BleLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class BaseBleManager {

    private static BaseBleManager instance;
    /**
     * Shared by all devices; each connectToDevice call replaces it, so events from every connected
     * device go to the listener given most recently.
     */
    private GattEventListener listener;
    /**
     * Static and keyed by device address; only disconnectDevice removes entries, and queued
     * requests look their GATT up here when they start, not when they are created.
     */
    public static HashMap<String, BluetoothGatt> bluetoothGatts = new HashMap<>();
    /**
     * The head is the request in flight. It stays queued until its completion callback calls
     * processNext.
     */
    private final Queue<BleRequest> requestQueue = new LinkedList<>();
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that first called
     * getInstance, and every GATT operation runs on that thread.
     */
    private Handler handler = new Handler();


    private BaseBleManager() {

    }

    public static BaseBleManager getInstance() {
        if (instance == null)
            instance = new BaseBleManager();
        return instance;
    }


    /**
     * Passes autoConnect false and overwrites any earlier entry for the same address; requests
     * issued before services are discovered find no service and are silently skipped.
     */
    public void connectToDevice(Context context, String deviceAddress, GattEventListener listener) {
        this.listener = listener;
        BluetoothDevice bleDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
        BluetoothGatt boundGatt = bleDevice.connectGatt(context, false, gattCallback);
        bluetoothGatts.put(deviceAddress, boundGatt);
        BleLogger.log("connect-----" + deviceAddress);
    }

    public void disconnectDevice(String deviceAddress) {
        BluetoothGatt gatt = bluetoothGatts.get(deviceAddress);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            bluetoothGatts.remove(deviceAddress);
            // A closed link gets no completion callbacks, so its requests are dropped here.
            dropRequests(deviceAddress);
        }
    }

    /**
     * Any missing GATT, service or characteristic leaves the queue untouched and produces no
     * listener callback, so the caller gets no sign of failure.
     */
    public void readCharacteristic(String address, UUID serviceUUID, UUID keyUUID) {
        BluetoothGatt gatt = bluetoothGatts.get(address);
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(serviceUUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(keyUUID);
                if (characteristic != null) {
                    add(RequestType.READ_CHARACTERISTIC, characteristic, address, null);
                }
            }
        }
    }

    public void readDescripter(String address, UUID serviceUUID, UUID characterUUID, UUID descripterUUID) {
        BluetoothGatt gatt = bluetoothGatts.get(address);
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(serviceUUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characterUUID);
                if (characteristic != null) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descripterUUID);
                    if (descriptor != null) {
                        add(RequestType.READ_DESCRIPTOR, descriptor, address);
                    }
                }
            }
        }
    }

    /**
     * The default write type asks for a response, so completion arrives through
     * onCharacteristicWrite; the value is copied into the characteristic only when the request
     * runs.
     */
    public void writeCharacteristic(String address, UUID serviceUUID, UUID keyUUID, byte[] value) {
        BluetoothGatt gatt = bluetoothGatts.get(address);
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(serviceUUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(keyUUID);
                if (characteristic != null) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    add(RequestType.WRITE_CHARACTERISTIC, characteristic, address, value);
                }
            }
        }
    }

    public void writeDescripter(String address, UUID serviceUUID, UUID characteristicUUID, UUID keyUUID, byte[] value) {
        BluetoothGatt gatt = bluetoothGatts.get(address);
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(serviceUUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                if (characteristic != null) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(keyUUID);
                    if (descriptor != null) {
                        // As with characteristic writes, the value is applied only when the
                        // request runs, so queued writes to the same descriptor keep their own.
                        BleRequest request = new BleRequest(RequestType.WRITE_DESCRIPTOR, descriptor, address);
                        request.value = value;
                        enqueue(request);
                    }
                }
            }
        }
    }

    /**
     * Precondition: the head is the request that just completed. The queue must not be empty.
     */
    private synchronized void processNext() {

        if (requestQueue.isEmpty()) {
            throw new RuntimeException("No active request in processNext()");
        }
        requestQueue.poll();
        if (!requestQueue.isEmpty()) {
            BleRequest request = requestQueue.peek();
            String address = request.deviceAddress;
            BluetoothGatt gatt = bluetoothGatts.get(address);
            // A request whose device has no GATT is skipped by recursing, which polls it in turn;
            // for example, with A finished and B's device gone, queue [A, B, C] loses A, then B,
            // and C starts.
            if (gatt == null) {
                processNext();
            } else
                request.execute(gatt);
        }
    }

    /**
     * Synchronized with processNext so the size check and the start of the head are not
     * interleaved with a completion.
     */
    private synchronized void enqueue(BleRequest request) {
        requestQueue.add(request);
        // If the queue was empty, execute request right away
        if (requestQueue.size() == 1) {
            // With no GATT, processNext polls this same request, so it is discarded without any
            // callback.
            BluetoothGatt gatt = bluetoothGatts.get(request.deviceAddress);
            if (gatt == null) {
                processNext();
            } else
                request.execute(gatt);
        }
    }

    /**
     * Drops the device's queued requests. The one in flight, when it is the device's, gets no
     * completion once its link is gone, so the next request starts in its place.
     */
    private synchronized void dropRequests(String address) {
        Iterator<BleRequest> queued = requestQueue.iterator();
        // The head is kept out of the removal loop so that processNext, not the iterator, removes
        // it and starts its successor.
        BleRequest inFlight = queued.hasNext() ? queued.next() : null;
        while (queued.hasNext()) {
            if (address.equals(queued.next().deviceAddress))
                queued.remove();
        }
        // For example, with queue [A1, B1, A2], dropping A removes A2 in the loop; A1 is in
        // flight, so processNext polls it and starts B1.
        if (inFlight != null && address.equals(inFlight.deviceAddress))
            processNext();
    }

    /**
     * A completion, or a refusal by the stack, moves the queue on only while the request in flight
     * is its device's: one whose link has ended was already dropped. Returns whether it moved on.
     */
    private synchronized boolean completed(BluetoothGatt gatt) {
        BleRequest inFlight = requestQueue.peek();
        // Matching by address means a late callback from a link that was dropped does not pop
        // another device's request.
        if (inFlight == null || !inFlight.deviceAddress.equals(gatt.getDevice().getAddress()))
            return false;
        processNext();
        return true;
    }

    /**
     * Chooses which GATT call execute makes and which listener method reports a refused start.
     */
    public enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    public void add(RequestType requestType, BluetoothGattCharacteristic characteristic, String deviceAddress, byte[] values) {
        enqueue(new BleRequest(requestType, characteristic, deviceAddress, values));
    }

    public void add(RequestType requestType, BluetoothGattDescriptor descriptor, String deviceAddress) {
        enqueue(new BleRequest(requestType, descriptor, deviceAddress));
    }

    public class BleRequest {
        final RequestType type;
        BluetoothGattCharacteristic characteristic;
        BluetoothGattDescriptor descriptor;
        private String deviceAddress;
        private byte[] value;


        /**
         * Also used for reads, where values is null and is never applied.
         */
        public BleRequest(RequestType type, BluetoothGattCharacteristic characteristic, String deviceAddress, byte[] values) {
            this.type = type;
            this.characteristic = characteristic;
            this.deviceAddress = deviceAddress;
            this.value = values;
        }

        /**
         * Leaves value null; writeDescripter sets it afterwards, and reads never use it.
         */
        public BleRequest(RequestType type, BluetoothGattDescriptor descriptor, String deviceAddress) {
            this.type = type;
            this.descriptor = descriptor;
            this.deviceAddress = deviceAddress;
        }

        public void execute(final BluetoothGatt gatt) {
            // The GATT call runs later on the handler's thread, outside the queue lock, so execute
            // returns at once while the request stays at the head.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case READ_CHARACTERISTIC: {
                            // On a false return no completion callback follows, so the request
                            // completes here with a failure and the queue moves on.
                            if (!gatt.readCharacteristic(characteristic)) {
                                BleLogger.log("Characteristic is not valid: " + characteristic.getUuid().toString());
                                // The failure is reported only when this request was still the
                                // head, so a request already dropped with its link is not reported
                                // twice.
                                if (completed(gatt))
                                    listener.onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                            }
                            break;
                        }
                        case READ_DESCRIPTOR: {
                            if (!gatt.readDescriptor(descriptor)) {
                                BleLogger.log("Descriptor is not valid");
                                if (completed(gatt))
                                    listener.onDescriptorRead(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                            }
                            break;
                        }
                        case WRITE_CHARACTERISTIC: {
                            // The characteristic object can be shared by several queued writes, so
                            // its value is set right before writing to carry this request's bytes.
                            characteristic.setValue(value);
                            if (!gatt.writeCharacteristic(characteristic)) {
                                BleLogger.log("Characteristic is not valid" + characteristic.getUuid().toString());
                                if (completed(gatt))
                                    listener.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
                            }
                            break;
                        }
                        case WRITE_DESCRIPTOR: {
                            // Set just before the write so that earlier queued writes to the same
                            // descriptor cannot overwrite this value.
                            descriptor.setValue(value);
                            if (!gatt.writeDescriptor(descriptor)) {
                                BleLogger.log("Characteristic is not valid");
                                if (completed(gatt))
                                    listener.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE);
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued requests, so the queue is left alone.
            listener.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacteristicRead(gatt, characteristic, status);
            // The callback thread is blocked for 20 ms after the listener returns and before the
            // next request is started; descriptor callbacks have no such pause.
            SystemClock.sleep(20);
            // The return value is ignored: a callback for a link that was already dropped simply
            // does not move the queue.
            completed(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacteristicWrite(gatt, characteristic, status);
            SystemClock.sleep(20);
            completed(gatt);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt,
                                            int status, int newState) {
            listener.onConnectionStateChange(gatt, status, newState);
            // This device's pending requests are dropped on a clean disconnect or on any failed
            // status; other devices' requests stay queued. bluetoothGatts is left unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A successful change to connected leaves the queue untouched.
                if (newState == BluetoothProfile.STATE_DISCONNECTED)
                    dropRequests(gatt.getDevice().getAddress());
            } else {
                // Any non-success status drops the device's requests, whatever the new state.
                dropRequests(gatt.getDevice().getAddress());
            }
        }


        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            listener.onDescriptorRead(gatt, descriptor, status);
            // The listener sees the result before the next request is started.
            completed(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            listener.onDescriptorWrite(gatt, descriptor, status);
            completed(gatt);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi,
                                     int status) {
            // Not a queued request, so it passes straight through without touching the queue.
            listener.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt,
                                             int status) {
            listener.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The queue is not touched here; only after this point can the service lookups in the
            // read and write methods succeed.
            listener.onServicesDiscovered(gatt, status);
        }
    };


}
