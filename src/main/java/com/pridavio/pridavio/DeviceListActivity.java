/*
 * Shows bonded devices in one list and, after the scan button is pressed, unbonded devices found
 * by discovery in another; picking an entry ends the activity with its address as the result. A
 * receiver registered in onCreate and unregistered in onDestroy adds found devices and restores
 * the title when discovery finishes. Both lists share one click listener, which cuts the address
 * out of the entry's text.
 */
package com.pridavio.pridavio;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. The chosen device's
 * address is returned in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter myBtAdapter;
	private ArrayAdapter<String> myNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// Stays the result unless a device entry is clicked, so leaving with Back or clicking a
		// placeholder returns RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button hides after its single press; doDiscovery restarts a scan anyway if
				// one is already running.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		myNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(myDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(myNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(myDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// Registered before any scan can start, so no found-device broadcast is missed; onDestroy
		// must unregister it.
		registerReceiver(myReceiver, filter);

		myBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = myBtAdapter.getBondedDevices();
		if (pairedDevices.isEmpty()) {
			// The placeholder has no newline, so the click listener ignores it.
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
		} else {
			for (BluetoothDevice device : pairedDevices) {
				// The listener takes the text after the last newline, so "GO one", a newline and
				// an address yields just the address.
				pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery belongs to the adapter, not to this screen, so a scan still running is stopped
		// when the list closes.
		myBtAdapter.cancelDiscovery();
		unregisterReceiver(myReceiver);
	}

	private void doDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		findViewById(R.id.new_devices).setVisibility(View.VISIBLE);
		// A running scan is cancelled and started again, so every call begins a fresh scan.
		if (myBtAdapter.isDiscovering()) {
			myBtAdapter.cancelDiscovery();
		}
		myBtAdapter.startDiscovery();
	}

	// A device line is its name, a new line and its address; a "none" line has no address.
	private final AdapterView.OnItemClickListener myDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = (String) parent.getItemAtPosition(position);
			int newLine = info.lastIndexOf('\n');
			if (newLine < 0) return;
			// No scan is left running once a device is picked.
			myBtAdapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(newLine + 1));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already appear in the paired list, so only unbonded ones are
				// added here.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					myNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// The placeholder is added only when the finished scan found nothing, so it never
				// sits among real entries.
				if (myNewDevicesArrayAdapter.getCount() == 0) {
					myNewDevicesArrayAdapter.add(getString(R.string.none_found));
				}
			}
		}
	};
}
