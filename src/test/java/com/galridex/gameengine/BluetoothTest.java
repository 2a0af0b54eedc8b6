/*
 * Robolectric tests that launch AppActivity to set up the Bluetooth singleton, then read what
 * CommonFunction stored. Each test object resets both singletons by reflection as it is built, and
 * setUp then marks BLE present and the adapter on. A test that needs otherwise changes that before
 * start(). Scans are seen through the scanner shadow and advertising through AdvertiserLog, while
 * scan results are fed straight to the registered callbacks.
 */
package com.galridex.gameengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galridex.efbcard.AppActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.AdvertiserLog.class)
public class BluetoothTest {
    /**
     * Built on the Bluetooth base UUID. Its lower-case efbc matches the upper-case prefix EFBC
     * only because the match ignores case.
     */
    static final String OURS = "efbc0001-0000-1000-8000-00805f9b34fb";
    static final String OTHER = "12340001-0000-1000-8000-00805f9b34fb";

    /** Records what Robolectric's advertiser shadow does not: settings and stops. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class AdvertiserLog extends ShadowBluetoothLeAdvertiser {
        /**
         * One string per call, in call order. Tests compare whole strings, so changing the format
         * here breaks their expected lists.
         */
        final List<String> events = new ArrayList<String>();

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
            // The callback is never invoked, so Bluetooth gets no success or failure from this
            // shadow.
            events.add("start " + data.getServiceUuids() + " mode " + settings.getMode() + " timeout "
                    + settings.getTimeout() + " name " + data.getIncludeDeviceName());
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback callback) {
            events.add("stop");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * JUnit builds a new test object per test, and field initializers run before setUp, so each
     * test starts with fresh singletons.
     */
    private final CommonFunction common = newSingletons();

    /** Static state must not leak between tests: a fresh Bluetooth and CommonFunction each. */
    static CommonFunction newSingletons() {
        try {
            for (Class<?> c : Arrays.asList(Bluetooth.class, CommonFunction.class)) {
                // Both classes need a static field named exactly instance. A rename fails every
                // test with an AssertionError here.
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return CommonFunction.getInstance();
    }

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
    }

    private Bluetooth start() {
        Robolectric.buildActivity(AppActivity.class).setup();
        return Bluetooth.getInstance();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private List<String> advertiserEvents() {
        AdvertiserLog log = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        return log.events;
    }

    private void sendState(int state) {
        // Sent through the app so the receiver Bluetooth registered gets it. idle() runs the
        // queued delivery; without it the state would not change before the assert.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the scan callback a result advertising the given 128-bit service UUIDs. */
    private void receive(int rssi, String... uuids) {
        // Builds one advertising-data structure: a length byte, AD type 0x07 (complete list of
        // 128-bit service UUIDs), then 16 bytes per UUID. For three UUIDs that is 2 + 48 = 50
        // bytes, with length byte 49, which counts the type byte and the data.
        ByteBuffer record = ByteBuffer.allocate(2 + 16 * uuids.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) (1 + 16 * uuids.length)).put((byte) 0x07);
        for (String uuid : uuids) {
            UUID u = UUID.fromString(uuid);
            // BLE sends UUIDs little-endian. With the buffer's byte order, writing the low half
            // first stores all 16 bytes reversed, as parseFromBytes expects.
            record.putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record.array()), rssi, 0);
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void appActivityStartsBluetooth() {
        start();
        assertEquals("started", common.bluetoothState);
    }

    @Test
    public void setupReportsPowerOff() {
        shadowOf(adapter).setEnabled(false);
        start();
        assertEquals("power off", common.bluetoothState);
    }

    @Test
    public void setupWithoutBleFeatureIsUnsupported() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        start();
        assertEquals("unsupported", common.bluetoothState);
    }

    /** An app start on a device whose context has no BluetoothManager. */
    public static class NoManagerActivity extends AppActivity {
        @Override
        public Object getSystemService(String name) {
            // Null only for the Bluetooth service, so the activity still works and initialize
            // meets a missing manager.
            return Context.BLUETOOTH_SERVICE.equals(name) ? null : super.getSystemService(name);
        }
    }

    @Test
    public void setupWithoutBluetoothManagerIsUnknown() {
        Robolectric.buildActivity(NoManagerActivity.class).setup();
        assertEquals("unknown", common.bluetoothState);
    }

    @Test
    public void setupRunsOnce() {
        Bluetooth bluetooth = start();
        // With BLE now off, a second setup would report unsupported. The state staying started,
        // and OTHER still unmatched despite the new prefix 1234, shows the second initialize is
        // ignored.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        bluetooth.initialize(Robolectric.buildActivity(Activity.class).get(), "1234");
        assertEquals("started", common.bluetoothState);
        bluetooth.connect();
        receive(-45, OURS, OTHER);
        assertEquals(Collections.singletonList(OURS), common.bluetoothMessages);
    }

    @Test
    public void connectScansAndDisconnectStopsOnce() {
        Bluetooth bluetooth = start();
        bluetooth.connect();
        bluetooth.connect();
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner().getActiveScans();
        assertEquals(1, scans.size());
        // No filters are given. The prefix is applied to each result instead, as the receive tests
        // show.
        assertTrue(scans.get(0).scanFilters().isEmpty());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scans.get(0).scanSettings().getScanMode());

        // Stops the scan and logs one advertiser stop, though nothing was advertised.
        bluetooth.disconnect();
        assertTrue(scanner().getActiveScans().isEmpty());
        assertEquals(Collections.singletonList("stop"), advertiserEvents());

        // A second disconnect changes nothing: the directly started scan stays, and no second stop
        // is logged.
        bluetooth.startScan();
        bluetooth.disconnect();
        assertEquals(1, scanner().getActiveScans().size());
        assertEquals(Collections.singletonList("stop"), advertiserEvents());
    }

    @Test
    public void startAdvertisingSkipsRepeatsUntilConnectAndKeepsItOnInvalidUuid() {
        Bluetooth bluetooth = start();
        // Expected trace: the first call stops, then starts. The repeat of the same UUID is
        // skipped. Connect lets the third call stop and start again. The invalid UUID adds
        // nothing, so the last advertisement keeps running.
        bluetooth.startAdvertising(OURS);
        bluetooth.startAdvertising(OURS);
        bluetooth.connect();
        bluetooth.startAdvertising(OURS);
        bluetooth.startAdvertising("not-a-uuid");
        // Every start uses low-latency mode, timeout 0 (no time limit) and no device name.
        String started = "start [" + OURS + "] mode " + AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                + " timeout 0 name false";
        assertEquals(Arrays.asList("stop", started, "stop", started), advertiserEvents());
    }

    @Test
    public void receiveReportsEachCloseUuidWithThePrefix() {
        start().connect();
        // Upper case on purpose: it still matches, and the message comes back in lower case.
        String ours2 = "EFBC0002-0000-1000-8000-00805F9B34FB";
        receive(-45, OURS, OTHER, ours2);
        // Adds nothing. It repeats OURS at -46, so this test does not tell which of the two keeps
        // it out.
        receive(-46, OURS);
        assertEquals(Arrays.asList(OURS, ours2.toLowerCase()), common.bluetoothMessages);
    }

    @Test
    public void scanFailureOtherThanAlreadyStartedAllowsRestart() {
        Bluetooth bluetooth = start();
        bluetooth.connect();
        ScanCallback callback = scanner().getScanCallbacks().iterator().next();
        // ALREADY_STARTED leaves the scan counted as running, so the next startScan adds none.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_ALREADY_STARTED);
        bluetooth.startScan();
        assertEquals(1, scanner().getActiveScans().size());
        // Any other failure clears that, so startScan registers again. The shadow still lists the
        // first scan, hence 2.
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        bluetooth.startScan();
        assertEquals(2, scanner().getActiveScans().size());
    }

    @Test
    public void adapterStateBroadcastReportsPowerOffAndRestart() {
        Bluetooth bluetooth = start();
        bluetooth.connect();
        sendState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals("power off", common.bluetoothState);
        // Powering off ends the running scan.
        adapter.getBluetoothLeScanner().stopScan(scanner().getScanCallbacks().iterator().next());
        sendState(BluetoothAdapter.STATE_ON);
        assertEquals("started", common.bluetoothState);
        bluetooth.connect();
        assertEquals(1, scanner().getActiveScans().size());
    }

    @Test
    public void withoutAdapterSetupIsUnsupportedAndStateBroadcastsAreIgnored() {
        // Bluetooth then finds no default adapter, and setup reports unsupported although BLE is
        // marked present.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertEquals("unsupported", common.bluetoothState);
        // Without an adapter, neither ON nor TURNING_OFF moves the state off unsupported.
        sendState(BluetoothAdapter.STATE_ON);
        sendState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals("unsupported", common.bluetoothState);
    }
}
