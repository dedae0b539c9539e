/*
 * Lets the user pick a battery. onCreate quits at once when BLE is unsupported; otherwise it binds
 * the shared module list to the list view and starts a scan whose callback swaps in each new list.
 * A tap stops scanning, stores the module in MTOperate so UartService.connect can reuse it, and
 * finishes with RESULT_OK. The cancel button finishes without setting any result.
 */
package com.meritsun.bmsforAndroid.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrelix.modulekit.MTModule;
import com.melrelix.modulekit.MTModuleManager;
import com.melrelix.modulekit.enums.BluetoothState;
import com.melrelix.modulekit.interfaces.ScanMTModuleCallback;
import com.ralbeza.bmsforAndroid.MTOperate;
import com.ralbeza.bmsforAndroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the batteries that the scan reports each second; the one chosen is kept in MTOperate and
 * returned by address and name.
 */
public class DeviceListActivity extends Activity {

    private MTModuleManager mModuleManager;
    /**
     * Backs mAdapter and is only changed in place, so the adapter keeps seeing this same list
     * object.
     */
    private final List<MTModule> mModules = new ArrayList<>();
    private ArrayAdapter<MTModule> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        mModuleManager = MTModuleManager.getInstance(this);
        if (mModuleManager.checkBluetoothState() == BluetoothState.BluetoothStateNotSupported) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // By default ArrayAdapter puts toString into R.id.name; getView overwrites that with the
        // module's name and also fills the address field.
        mAdapter = new ArrayAdapter<MTModule>(this, R.layout.device_element, R.id.name, mModules) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(R.id.name)).setText(getItem(position).getName());
                ((TextView) view.findViewById(R.id.address)).setText(getItem(position).getMacAddress());
                return view;
            }
        };
        ListView newDevicesListView = findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mModuleManager.startScan(new ScanMTModuleCallback() {
            @Override
            public void onScannedMTModule(List<MTModule> modules) {
                // Each callback brings the full list, so old entries are dropped rather than
                // merged before the view is redrawn.
                mModules.clear();
                mModules.addAll(modules);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mModules directly because the adapter is backed by that list.
            MTModule module = mModules.get(position);
            // Stopped before leaving so the scan does not keep running after a choice is made.
            mModuleManager.stopScan();
            MTOperate.getInstance().setMtModule(module);

            Intent result = new Intent();
            result.putExtra(BluetoothDevice.EXTRA_DEVICE, module.getMacAddress());
            result.putExtra(BluetoothDevice.EXTRA_NAME, module.getName());
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAdapter is null only after the early return for unsupported BLE, when no scan was
        // started, so stopScan is skipped then.
        if (mAdapter != null) {
            mModuleManager.stopScan();
        }
    }
}
