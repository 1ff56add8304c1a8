/*
 * Drives the accessories screen and the heart-rate service through Robolectric's Bluetooth
 * shadows. Fake devices carrying a GATT service are reported to the screen's scan callbacks, and a
 * click on a row picks a device. connect then runs the service the app started and marks the link
 * as up, and beat pushes a measurement through the GATT callback. Each test checks what the
 * screen, the broadcasts or the finished evaluation show. AppRun's server setup runs before
 * bluetoothOn, because JUnit runs a superclass's @Before methods first.
 */
package com.mivovel.evaldm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.pages.ConnectedActivity;
import com.mivovel.evaldm.pages.EquipmentListActivity;
import com.mivovel.evaldm.pages.EvaluationActivity;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.PatientListActivity;
import com.mivovel.evaldm.pages.QuotationActivity;
import com.mivovel.evaldm.utils.BluetoothLEService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The heart-rate belt on the accessories screen and during a test. */
@RunWith(RobolectricTestRunner.class)
public class BeltTest extends AppRun {
    /**
     * beat looks up this service UUID and the MEASUREMENT characteristic; a device built with any
     * other service UUID has neither.
     */
    private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * The shadowed default adapter, set before each test and used to build devices and to reach
     * the LE scanner.
     */
    private BluetoothAdapter adapter;

    /**
     * Declares the BLE system feature and switches the adapter on, so each test starts with
     * Bluetooth available; the Bluetooth-off test switches it off again itself.
     */
    @Before
    public void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** A named device offering the given GATT service once connected. */
    private BluetoothDevice device(String address, String name, UUID service) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic only notifies; beat sets its value later.
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // A writable descriptor gives the service somewhere to write the notification-enable value
        // that the first test reads back.
        measurement.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(measurement);
        // The service is added when a GATT connection is made, so it can only be discovered over
        // the device's own connections.
        shadowOf(device).setGattConnectionInterceptor(gatt -> shadowOf(gatt).addDiscoverableService(gattService));
        return device;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home's drawer item "Accessories". */
    private static ConnectedActivity openAccessories(HomeActivity home) {
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_item_accessories, 0);
        // Advances the looper clock by 250 ms so that drawer work posted with a delay runs. next's
        // loop only idles, which runs just the tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return next(home, ConnectedActivity.class);
    }

    private void found(BluetoothDevice... devices) {
        // Every registered scan callback gets every device in the order given, so a device passed
        // twice is reported twice; that is how duplicates are tested.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (BluetoothDevice device : devices) {
                // The callback type 1 and the signal -60 are fixed. The scan record is null, so
                // only the device object carries a name.
                callback.onScanResult(1, new ScanResult(device, null, -60, 0));
            }
        }
        idle();
    }

    private static View row(ConnectedActivity screen, BluetoothDevice device) {
        RecyclerView list = screen.findViewById(R.id.recycler_connected_list);
        // Measures and lays out the list at 1080 by 1920 on each call, so child views exist and
        // reflect the latest binding without a real window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows are matched by their tag, which must hold the device's address; with no match
            // the test fails and names the device.
            if (device.getAddress().equals(list.getChildAt(i).getTag())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + device.getName());
    }

    private static String bpm(ConnectedActivity screen, BluetoothDevice device) {
        TextView label = row(screen, device).findViewById(R.id.textview_heart_rate);
        // A hidden label reads as empty, so text left in a hidden view does not count as shown.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    /** Runs the service the screen started, as the system would, and lets the device connect. */
    private static BluetoothGatt connect(BluetoothDevice device) {
        // Robolectric does not run started services, so the intent the app sent is taken, checked
        // and used to build and start the service by hand, with flags 0 and start id 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BluetoothLEService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BluetoothLEService.class, started).create().startCommand(0, 1);
        // The first GATT opened on the device is the service's own; notifyConnection reports it
        // connected, and idle runs the callbacks that follow.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    /** The belt sends a heart-rate measurement. */
    private static void beat(BluetoothGatt gatt, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each int is narrowed to one byte, so values up to 255 can be passed in unsigned
            // form.
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic measurement = gatt.getService(HEART_RATE).getCharacteristic(MEASUREMENT);
        measurement.setValue(value);
        // Sets the value, then calls the GATT callback directly, as a notification from the device
        // would arrive.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
        idle();
    }

    @Test
    public void scanListsEachNamedDeviceOnceAndPickedBeltShowsItsHeartRate() {
        ConnectedActivity screen = openAccessories(logIn());
        BluetoothDevice belt = device("00:22:D0:00:00:01", "Polar H7", HEART_RATE);
        // The belt is reported twice, plus a device with no name, and the list must still hold
        // exactly one row.
        found(belt, belt, adapter.getRemoteDevice("00:22:D0:00:00:09"));
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler_connected_list)).getAdapter().getItemCount());

        row(screen, belt).performClick();
        // The click alone records the device on the application, before any service runs.
        assertEquals(belt, EvalDMApplication.getInstance().getBluetoothDevice());
        BluetoothGatt gatt = connect(belt);
        // Connecting must subscribe: the last descriptor write is the enable-notification value.
        assertEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // Flag byte 0x16 has bit 0 clear, so the next byte, 72, is the rate as an 8-bit value.
        beat(gatt, 0x16, 72);
        assertEquals("72 bpm", bpm(screen, belt));
    }

    private static int broadcastRate() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Reads the heartRate extra of the last broadcast sent. A result of -1 means the extra was
        // missing, and with no broadcast at all get throws.
        return sent.get(sent.size() - 1).getIntExtra("heartRate", -1);
    }

    @Test
    public void heartRateValueIsEightOrSixteenBitsByTheFlagBit() {
        BluetoothDevice belt = device("00:22:D0:00:00:01", "Polar H7", HEART_RATE);
        // No screen is opened here: the device is set on the application and the service is
        // started directly, so connect finds its intent.
        EvalDMApplication.getInstance().setBluetoothDevice(belt);
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), BluetoothLEService.class));
        BluetoothGatt gatt = connect(belt);

        // Bit 0 is clear, so only 0x48 is read, giving 72, and the trailing 0x01 is ignored.
        beat(gatt, 0x16, 0x48, 0x01);
        assertEquals(72, broadcastRate());
        // Bit 0 is set, so 0x2C and 0x01 form a little-endian 16-bit value, 0x012C = 300, which is
        // more than one byte can hold.
        beat(gatt, 0x17, 0x2C, 0x01);
        assertEquals(300, broadcastRate());
    }

    @Test
    public void pickingAnotherDeviceAfterReadingsAsksAndReplacesTheBelt() {
        ConnectedActivity screen = openAccessories(logIn());
        BluetoothDevice belt = device("00:22:D0:00:00:01", "Polar H7", HEART_RATE);
        BluetoothDevice watch = device("00:22:D0:00:00:02", "Watch", UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        found(belt, watch);
        row(screen, belt).performClick();
        beat(connect(belt), 0x00, 80);

        // Readings have already arrived, so the second pick asks first: the device stays the belt
        // until the dialog tagged dialog is confirmed.
        row(screen, watch).performClick();
        idle();
        assertEquals(belt, EvalDMApplication.getInstance().getBluetoothDevice());
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog");
        confirm.getDialog().findViewById(R.id.button_positive).performClick();
        idle();

        // Confirming stops the old service, records the watch and starts a new service for it.
        assertEquals(BluetoothLEService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(watch, EvalDMApplication.getInstance().getBluetoothDevice());
        BluetoothGatt gatt = connect(watch);
        // The watch has no heart-rate service: nothing is subscribed and no rate is shown.
        assertNull(shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("", bpm(screen, belt));
        assertEquals("", bpm(screen, watch));
    }

    @Test
    public void bluetoothOffAsksToEnableItThenScans() {
        // Bluetooth is off before the screen opens, so the screen must ask to enable it and must
        // not scan yet.
        shadowOf(adapter).setEnabled(false);
        ConnectedActivity screen = openAccessories(logIn());
        Intent request = shadowOf(screen).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        shadowOf(adapter).setEnabled(true);
        // Returning RESULT_OK for the enable request must start exactly one scan.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void duringATestTheBeltRateShowsAndIsStoredOnEachStage() {
        // Seeded before logIn, so both lists have a row 0 to pick.
        seed("patients", CLIENT);
        seed("equipments", BIKE);
        HomeActivity home = logIn();

        ConnectedActivity screen = openAccessories(home);
        BluetoothDevice belt = device("00:22:D0:00:00:01", "Polar H7", HEART_RATE);
        found(belt);
        row(screen, belt).performClick();
        BluetoothGatt gatt = connect(belt);
        // The GATT connection stays with the service, and beat keeps using it; closing the screen
        // returns to Home for the picks.
        screen.finish();

        pick(home, R.id.relative_client_profile, PatientListActivity.class);
        pick(home, R.id.relative_equipment, EquipmentListActivity.class);
        EvaluationActivity test = startTest(home);

        // Starts the protocol; from here the eight stages advance on the looper clock alone.
        test.findViewById(R.id.button_footer_center).performClick();
        int[] rates = {90, 100, 110, 120, 130, 140, 150, 160};
        for (int stage = 0; stage < rates.length; stage++) {
            // halfway through the stage, after the warm-up (11 s) or a rest (30 s)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((stage == 0 ? 11 : 30) + 60));
            beat(gatt, 0x00, rates[stage]);
            assertEquals(rates[stage] + " bpm", ((TextView) test.findViewById(R.id.textview_heart_rate_device)).getText());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // No fragment tagged HeartRateFragment may be added while the belt supplies readings.
            assertNull(test.getSupportFragmentManager().findFragmentByTag("HeartRateFragment"));
        }

        // After the last stage the test screen starts the report screen, passing the evaluation as
        // JSON.
        Intent report = shadowOf(test).getNextStartedActivity();
        assertEquals(QuotationActivity.class.getName(), report.getComponent().getClassName());
        Evaluation evaluation = new Gson().fromJson(report.getStringExtra("evaluation"), Evaluation.class);
        for (int stage = 0; stage < rates.length; stage++) {
            // Stage rates sit at even protocol indexes: stage 3's 120 bpm must be at index 6.
            assertEquals(rates[stage], evaluation.getProtocols().get(2 * stage).getHeartRate());
        }
    }

    @Test
    public void onlyThePickedDeviceStaysHighlightedWhenTheListIsRebound() {
        ConnectedActivity screen = openAccessories(logIn());
        BluetoothDevice[] devices = new BluetoothDevice[8];
        for (int i = 0; i < devices.length; i++) {
            // Addresses end in 10 to 17 and names run from Belt 0 to Belt 7, so every row can be
            // told apart.
            devices[i] = device("00:22:D0:00:00:1" + i, "Belt " + i, HEART_RATE);
        }
        found(Arrays.copyOf(devices, 7));
        row(screen, devices[2]).performClick();
        found(devices[7]); // a device found later rebinds the rows
        int highlight = ContextCompat.getColor(screen, R.color.menu_item_background);
        for (BluetoothDevice device : devices) {
            Drawable background = row(screen, device).getBackground();
            // Only the picked device's row may carry the highlight colour as a ColorDrawable; the
            // assertion message names the failing device.
            boolean highlighted = background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == highlight;
            assertEquals(device.getName(), device == devices[2], highlighted);
        }
    }
}
