/*
 * Exchanges short messages between nearby devices over Bluetooth LE. It sends by advertising a
 * service UUID and receives by scanning for other devices' UUIDs. A single shared instance holds
 * the adapter, GATT server, advertiser and scanner, and initialize must run first because every
 * later call uses what it sets. connect clears the last sent UUID and starts scanning,
 * startAdvertising broadcasts a UUID as the outgoing message, and the scan callback passes on any
 * nearby UUID that starts with the filter prefix. Results and failures go to CommonFunction
 * callbacks, and onReceive rebuilds the Bluetooth objects when the adapter powers back on.
 */
package com.galridex.gameengine;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Bluetooth extends BroadcastReceiver {
    /**
     * Shared instance, created lazily by getInstance; onReceive also reaches all state through it.
     */
    private static Bluetooth instance;

    private boolean initialized = false;
    private Activity activity = null;
    private BluetoothAdapter adapter = null;
    private BluetoothGatt gatt = null;
    private BluetoothGattServer gattServer = null;
    private BluetoothLeAdvertiser advertiser = null;
    private BluetoothLeScanner scanner = null;
    /**
     * Prefix that a received service UUID must begin with, compared case-insensitively; set once
     * by initialize.
     */
    private String filterUuid = "";
    /**
     * UUID now being advertised. startAdvertising skips a call with the same value, and connect
     * clears it so the next call always restarts advertising.
     */
    private String currentUuid = "";
    private boolean scanning = false;
    /**
     * Set by connect and cleared by disconnect; disconnect does nothing unless it is set.
     */
    private boolean connecting = false;

    public static synchronized Bluetooth getInstance() {
        if (instance == null) {
            instance = new Bluetooth();
        }
        return instance;
    }

    public Bluetooth() {}

    /**
     * The body runs only once per instance. initialized is set even when setup fails, so later
     * calls with another activity or UUID are ignored and a failed start is not retried here.
     */
    public synchronized void initialize(Activity activity, String uuid) {
        if (!initialized) {
            this.activity = activity;
            this.filterUuid = uuid;

            if (this.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                BluetoothManager manager = (BluetoothManager) this.activity.getSystemService(Context.BLUETOOTH_SERVICE);
                if (manager != null) {
                    adapter = manager.getAdapter();
                    if (adapter == null) {
                        CommonFunction.onBluetoothFailUnsupported();
                    } else {
                        // On Android M and later, scanning needs the location permission, so it is
                        // requested here. The request is asynchronous, and its result is not
                        // awaited before the objects below are created.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            this.activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                        }
                        gattServer = manager.openGattServer(this.activity, gattServerCallback);
                        advertiser = adapter.getBluetoothLeAdvertiser();
                        scanner = adapter.getBluetoothLeScanner();
                        // Bluetooth counts as started only when all three objects exist. A
                        // powered-off adapter is reported separately from missing hardware
                        // support.
                        if (gattServer != null && advertiser != null && scanner != null) {
                            if (adapter.isEnabled()) {
                                CommonFunction.onBluetoothStarted();
                            } else {
                                CommonFunction.onBluetoothFailPowerOff();
                            }
                        } else {
                            CommonFunction.onBluetoothFailUnsupported();
                        }
                    }
                } else {
                    CommonFunction.onBluetoothFailUnknown();
                }
            } else {
                CommonFunction.onBluetoothFailUnsupported();
            }

            this.initialized = true;
        }
    }

    // API
    public void connect() {
        Log.d("Bluetooth", "connecting");
        connecting = true;
        currentUuid = "";
        startScan();
    }

    public void disconnect() {
        if (connecting) {
            Log.d("Bluetooth", "disconnect");
            connecting = false;
            advertiser.stopAdvertising(advertiseCallback);
            stopScan();
        }
    }

    /**
     * Advertises uuid as a service UUID with no device name, in low-latency mode and with no
     * timeout, replacing any earlier advertisement.
     */
    public void startAdvertising(String uuid) {
        if (!currentUuid.equals(uuid)) {
            currentUuid = uuid;

            try {
                // Parses once up front so an invalid string throws before the current
                // advertisement is stopped. In that case currentUuid keeps the bad value, so
                // repeating the same string is skipped.
                ParcelUuid.fromString(uuid);
                advertiser.stopAdvertising(advertiseCallback);
                AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTimeout(0)
                    .build();
                AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .addServiceUuid(ParcelUuid.fromString(uuid))
                    .build();
                advertiser.startAdvertising(settings, data, advertiseCallback);
            } catch (IllegalArgumentException e) {
                Log.w("Bluetooth", "sendData error: invalid UUID");
            } catch (Exception e) {
                // Any other failure clears currentUuid so a later call with this uuid tries again.
                currentUuid = "";
                Log.w("Bluetooth", "sendData error: " + e);
            }
        }
    }

    /**
     * Relies on the scanner set by initialize or reinitialize; the scanning flag keeps a second
     * call from starting a second scan.
     */
    public void startScan() {
        if (!scanning) {
            scanning = true;
            // An empty filter list lets every advertisement through, and matching is done in the
            // scan callback instead.
            List<ScanFilter> filters = new ArrayList<ScanFilter>();
            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
            scanner.startScan(filters, settings, scanCallback);
        }
    }

    public void stopScan() {
        if (scanning) {
            scanning = false;
            scanner.stopScan(scanCallback);
        }
    }

    // Handlers
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {}
        @Override
        public void onStartFailure(int errorCode) {
            switch (errorCode) {
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    break;
                default:
                    Log.w("Bluetooth", "LE Advertise Failed: "+errorCode);
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Drops weak signals so only close devices count: an RSSI of -40 passes, while -60 is
            // ignored.
            if (result.getRssi() >= -45) {
                ScanRecord record = result.getScanRecord();
                if (record != null) {
                    List<ParcelUuid> serviceUuids = record.getServiceUuids();
                    if (serviceUuids != null) {
                        for (int i = 0; i < serviceUuids.size(); i++) {
                            String recvData = serviceUuids.get(i).toString();
                            // Case-insensitive prefix match. With filterUuid "abcd", a received
                            // "abcd1234-..." upper-cases to "ABCD1234-...", indexOf returns 0, and
                            // it is delivered. Each matching UUID in one record is delivered
                            // separately.
                            if ((recvData.toUpperCase()).indexOf(filterUuid.toUpperCase()) == 0) {
                                CommonFunction.onBluetoothReceivedMsg(recvData);
                            }
                        }
                    }
                }
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            switch (errorCode) {
                // An already-running scan leaves scanning true. Any other failure clears it so the
                // next startScan tries again.
                case SCAN_FAILED_ALREADY_STARTED:
                    break;
                default:
                    Log.w("Bluetooth", "LE Scan Failed: "+errorCode);
                    scanning = false;
            }
        }
    };

    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED: {}
                    break;
            }
        }
    };

    /**
     * Rebuilds the adapter, GATT server, advertiser and scanner after the adapter comes back on.
     * It closes the old GATT server first so only one stays open, and it needs the activity stored
     * by initialize.
     */
    public void reinitialize() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        if (gattServer != null) {
            gattServer.close();
        }
        gattServer = manager.openGattServer(activity, gattServerCallback);
        advertiser = adapter.getBluetoothLeAdvertiser();
        scanner = adapter.getBluetoothLeScanner();
        // Power-off ended any scan, so the next startScan must start one on the new scanner.
        scanning = false;
    }

    /**
     * Reads and changes state through getInstance, since the receiver the system creates may be a
     * different object from the shared one. The adapter checks skip both cases when initialize
     * never obtained an adapter.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            switch (state) {
                case BluetoothAdapter.STATE_TURNING_OFF:
                    if (getInstance().adapter != null) {
                        CommonFunction.onBluetoothFailPowerOff();
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    if (getInstance().adapter != null) {
                        getInstance().reinitialize();
                        CommonFunction.onBluetoothStarted();
                    }
                    break;
            }
        }
    }
}
