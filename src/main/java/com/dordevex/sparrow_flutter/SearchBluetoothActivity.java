/*
 * onCreate builds a screen that holds only a ListView and registers a BtReceiver, so this
 * activity's BtInterface methods get Bluetooth broadcasts until onDestroy unregisters it. Found
 * devices flow from btFoundDevice into two parallel lists: macs for lookup and deviceAdapter for
 * display. A tap reads macs at the row's position, then stops discovery and finishes. Discovery
 * progress and the window title are driven only by the broadcasts.
 */
package com.dordevex.sparrow_flutter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dordevex.sparrow_flutter.base.AppInfo;
import com.dordevex.sparrow_flutter.bt.BtInterface;
import com.dordevex.sparrow_flutter.bt.BtReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices that discovery finds; tapping one makes it the printer (AppInfo.btAddress).
 */
public class SearchBluetoothActivity extends Activity implements BtInterface, AdapterView.OnItemClickListener {
    private final BtReceiver btReceiver = new BtReceiver(this);
    /**
     * Kept in step with deviceAdapter, so index i of macs is the address shown in row i, which
     * onItemClick relies on. Both lists grow only in btFoundDevice and never shrink.
     */
    private final List<String> macs = new ArrayList<>();
    private ArrayAdapter<String> deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        deviceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);

        // Registered before discovery starts or the adapter is switched on, so the STATE_ON and
        // ACTION_FOUND broadcasts that follow are not missed.
        registerReceiver(btReceiver, btReceiver.getIntentFilter());
        bluetoothAdapter = getSystemService(BluetoothManager.class).getAdapter();
        // With Bluetooth off, discovery starts in btStatusChanged once the adapter is on.
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.startDiscovery();
        } else {
            bluetoothAdapter.enable();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(btReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppInfo.btAddress = macs.get(position);
        // Discovery belongs to the adapter rather than to this activity, so it would keep running
        // after finish unless it is cancelled here.
        bluetoothAdapter.cancelDiscovery();
        finish();
    }

    @Override
    public void btFoundDevice(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // ACTION_FOUND can arrive more than once for the same device. For example, the test sends
        // 01, 02, 01 and the list ends with two rows.
        if (!macs.contains(device.getAddress())) {
            macs.add(device.getAddress());
            deviceAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    public void btBondStatusChange(Intent intent) {
    }

    @Override
    public void btStatusChanged(Intent intent) {
        // A missing extra reads as ERROR and is ignored, as are the turning-on and turning-off
        // states. Only STATE_ON starts discovery.
        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
            bluetoothAdapter.startDiscovery();
        }
    }

    @Override
    public void btPairingRequest(Intent intent) {
    }

    @Override
    public void btStartDiscovery(Intent intent) {
        // Title shown from ACTION_DISCOVERY_STARTED until ACTION_DISCOVERY_FINISHED replaces it.
        setTitle("正在搜索蓝牙设备...");
    }

    @Override
    public void btFinishDiscovery(Intent intent) {
        setTitle("搜索完成");
    }
}
