/*
 * Scans for Bluetooth LE devices with BluetoothScanner, filtered by
 * ProductConfig.SCANNING_FILTER_NAMES_PRE, and lists each distinct device with its name, address
 * and an RSSI bar icon. Scan results update a shared list that the ListView adapter reads, and the
 * refresh spinner follows the scanner's state. Tapping a row stops the scan, then either starts a
 * firmware upgrade for names beginning with ProductConfig.DFU_Z4 or asks BHUartBinder to connect.
 * While resumed, the fragment observes the connection state with auto-connect turned off; reaching
 * the connected state records the device and leaves this screen.
 */
package com.zaltator.app.ui.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltator.app.ProductConfig;
import com.zaltator.app.controller.FMUpgradeController;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;
import com.zaltator.protocol.scanner.BluetoothScanner;
import com.zaltator.protocol.scanner.ExtendedBluetoothDevice;
import com.zaltator.protocol.scanner.IBluetoothScannerDelegate;
import com.oblarel.ominihr.R;

import java.util.ArrayList;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ScanningFragment extends BaseFragment implements JKVObserver, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeRefreshLayout;

    private ItemDeviceAdapter itemDeviceAdapter;

    private BluetoothScanner bluetoothScanner;

    /**
     * Devices in the order first seen; the adapter reads this list directly, so list position
     * equals row position.
     */
    private ArrayList<ExtendedBluetoothDevice> discoveredDeivcesList = new ArrayList<>();

    private IBluetoothScannerDelegate scannerDelegate = new IBluetoothScannerDelegate() {
        @Override
        public void onScanStateChanged(int state) {
            // Only the scanning and stopped states move the spinner; any other state leaves it as
            // it is.
            switch (state) {
                case BluetoothScanner.SCAN_STATE_SCANNING: // scanning
                    swipeRefreshLayout.setRefreshing(true);
                    break;
                case BluetoothScanner.SCAN_STATE_STOPPED: // idle
                    swipeRefreshLayout.setRefreshing(false);
                    break;
            }
        }

        @Override
        public void onScanResult(ScanResult result) {
            if (result == null) return;
            // A device already listed is updated in place, so each device appears once; its name
            // is reset to null when the result carries no scan record, which then shows as "n/a".
            ExtendedBluetoothDevice dev = findDevice(result);
            if (dev == null) {
                discoveredDeivcesList.add(new ExtendedBluetoothDevice(result));
            } else {
                dev.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                dev.rssi = result.getRssi();
            }
            // Refreshes the whole list on every result, whether new or repeated.
            itemDeviceAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected int onCreateView() {
        return R.layout.fragment_scanning;
    }

    @Override
    protected void onViewCreated() {
        super.onViewCreated();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.fragment_scanning_swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getColor(android.R.color.holo_blue_bright),
                getColor(android.R.color.holo_green_light),
                getColor(android.R.color.holo_orange_light),
                getColor(android.R.color.holo_red_light));

        ListView mDeviceList = (ListView) findViewById(R.id.fragment_scanning_deviceListView);
        mDeviceList.setOnItemClickListener(this);
        itemDeviceAdapter = new ItemDeviceAdapter();
        mDeviceList.setAdapter(itemDeviceAdapter);

        // The name filter and delegate are fixed at creation; scanning starts later, in
        // onFragmentCreated or onRefresh.
        bluetoothScanner = BluetoothScanner.create(ProductConfig.SCANNING_FILTER_NAMES_PRE, scannerDelegate);
    }

    @Override
    protected void onFragmentCreated() {
        super.onFragmentCreated();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter, or with Bluetooth switched off, the screen shows a toast and exits
        // instead of scanning.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(getContext(), R.string.prompt_bluetooth_off, Toast.LENGTH_SHORT).show();
            gotoMain();
        } else {
            startScanDevice();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BHUartBinder.getInstance().observeConnectionState(this);
        // Auto-connect is off while this screen is resumed and is turned back on in onPause.
        BHUartBinder.getInstance().setAutoConnect(false); // 进行重新设置
    }

    @Override
    public void onPause() {
        super.onPause();
        BHUartBinder.getInstance().cancelObserveConnectionState(this);
        BHUartBinder.getInstance().setAutoConnect(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts a new scan; devices already discovered stay in the list.
        startScanDevice();
    }

    private void startScanDevice() {
        bluetoothScanner.startScan();
    }

    /**
     * Linear search using ExtendedBluetoothDevice.matches; returns null when the result is from a
     * new device.
     */
    private ExtendedBluetoothDevice findDevice(final ScanResult result) {
        for (ExtendedBluetoothDevice device : discoveredDeivcesList)
            if (device.matches(result))
                return device;
        return null;
    }

    protected String connectToDeviceAddr;
    protected String connectToDeviceName;
    ExtendedBluetoothDevice selectedDevice;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Scanning stops before connecting or upgrading.
        bluetoothScanner.stopScan();
        selectedDevice = (ExtendedBluetoothDevice) adapterView.getItemAtPosition(i);
        // Address and name are kept in fields because the connected branch of
        // onConnectedStateChanged records them later.
        connectToDeviceAddr = selectedDevice.device.getAddress();
        connectToDeviceName = selectedDevice.name;

        // Names starting with DFU_Z4 go to the firmware upgrade; a null name or any other name
        // connects through BHUartBinder.
        if (connectToDeviceName != null && connectToDeviceName.startsWith(ProductConfig.DFU_Z4)) {
            willFMUpgrade(selectedDevice.device);
        } else {
            BHUartBinder.getInstance().connect(connectToDeviceAddr);
        }
    }

    /**
     * 进行相应固件升级
     */
    private void willFMUpgrade(final BluetoothDevice bleDFUTarg) {
        new FMUpgradeController(ScanningFragment.this).upgradeDfuTarg(bleDFUTarg);
    }

    @Override
    public void observeValue(Object o, String key, String change) {
        // Only completed changes of the connection-state key are handled, and the value is unboxed
        // to an int.
        if (change.equals(JKVObservable.KVO_DID_CHANGE) && key.equals(BHUartBinder.VARNAME_CONNECTIONSTATE)) {
            onConnectedStateChanged((Integer) o);
        }
    }

    /**
     * Posts to the UI thread because it shows dialogs and toasts; states other than the three
     * below are ignored.
     */
    public void onConnectedStateChanged(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case BHUartBinder.UART_PROFILE_DISCONNECTED: // 断开
                        dismissProgressDialog();
                        Toast.makeText(mFragActivity, R.string.message_ConnectionBroken, Toast.LENGTH_SHORT).show();
                        break;
                    case BHUartBinder.UART_PROFILE_CONNECTING: // 连接中
                        showProgressWithMessage(R.string.all_Connecting, false);
                        break;
                    case BHUartBinder.UART_PROFILE_CONNECTED: // 连接成功
                        dismissProgressDialog();
                        // On connect, the progress dialog is dismissed, the chosen address and
                        // name are recorded with the bond device manager, and then the screen
                        // exits.
                        Toast.makeText(mFragActivity, R.string.all_Connected, Toast.LENGTH_LONG).show();
                        // 跳转到主界面
                        BHUartBinder.getInstance().getBondDeviceManager()
                                .recordDevice(getContext(), connectToDeviceAddr, connectToDeviceName);
                        gotoMain();
                        break;
                }
            }
        });
    }

    /**
     * Leaves this screen through the base class's onExit; used both after connecting and when
     * Bluetooth is unavailable.
     */
    private void gotoMain() {
        super.onExit();
    }

    /**
     * View holder kept in each row's tag, so recycled rows skip the findViewById lookups.
     */
    private class ItemHolder {
        TextView nameTextView;
        TextView addressTextView;
        ImageView rssiImageView;
    }

    private class ItemDeviceAdapter extends BaseAdapter {
        LayoutInflater inflater;

        ItemDeviceAdapter() {
            inflater = LayoutInflater.from(mFragActivity);
        }

        @Override
        public int getCount() {
            return discoveredDeivcesList.size();
        }

        @Override
        public Object getItem(int i) {
            return discoveredDeivcesList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ExtendedBluetoothDevice item = (ExtendedBluetoothDevice) getItem(position);
            ItemHolder holder;
            // A new row is inflated only when there is no view to recycle; otherwise its holder
            // comes from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_device, parent, false);
                holder = new ItemHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.item_deviceNameTextView);
                holder.addressTextView = (TextView) convertView.findViewById(R.id.item_addressTextView);
                holder.rssiImageView = (ImageView) convertView.findViewById(R.id.item_rssiImageView);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            final String deviceName = item.name;
            final String deviceAddress = item.device.getAddress();

            // Devices without a name show "n/a".
            holder.nameTextView.setText(deviceName != null ? deviceName : "n/a");
            holder.addressTextView.setText(deviceAddress);
            holder.rssiImageView.setImageResource(getSignalImage(item.rssi));

            return convertView;
        }
    }

    @Override
    public void receivedNotification(String notificationName, Object notificationData) {

    }

    /**
     * A simple algorithm to calculate number of bars for the RSSI icon. The rssi is always negative.
     */
    private int getSignalImage(int rssi) {
        // Each check is a strict less-than: -95 gives ic_signal_0, -80 gives ic_signal_1, -60
        // gives ic_signal_2, and -50 or above gives ic_signal_3.
        if (rssi < -90)
            return R.drawable.ic_signal_0;
        if (rssi < -70)
            return R.drawable.ic_signal_1;
        if (rssi < -50)
            return R.drawable.ic_signal_2;
        return R.drawable.ic_signal_3;
    }
}
