/*
 * Scans for Bluetooth LE devices, lists the named ones and shows the heart rate of the chosen
 * device in its row. onCreate builds the views, and checkDeviceBLESupport then either asks the
 * user to enable Bluetooth or starts scanning. It also registers a BluetoothLEReceiver that calls
 * back onConnection and onHeartRate. rememberLEDevice stores a picked device in the application
 * object, highlights its row and starts BluetoothLEService. If heart rates already arrive for
 * another device, a dialog asks first, and newConnectionConfirmed restarts the service for the
 * pending device. onDestroy stops scanning, drops pending handler work and unregisters the
 * receiver.
 */
package com.mivovel.evaldm.pages;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.adapters.ConnectedAdapter;
import com.mivovel.evaldm.fragments.OkCancelDialogFragment;
import com.mivovel.evaldm.interfaces.OnBluetoothLEListener;
import com.mivovel.evaldm.receivers.BluetoothLEReceiver;
import com.mivovel.evaldm.utils.BluetoothLEService;
import com.mivovel.evaldm.utils.DividerItemDecoration;

import java.util.ArrayList;

public class ConnectedActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
                           View.OnClickListener, OnBluetoothLEListener {

    private static final String TAG = "ConnectedActivity";

    private EvalDMApplication mApplication;

    private BluetoothAdapter mBluetoothAdapter;

    private DrawerLayout mDrawerLayout;

    private Handler mHandler;

    private ConnectedAdapter mConnectedDevicesAdapter;

    private TextView mEmptyDeviceLabel;
    private TextView mEmptyDeviceSubLabel;
    private TextView mHeartRateLabel;
    private TextView mToolbarTitle;

    /**
     * Backing list handed to ConnectedAdapter; this class adds to it directly and then notifies
     * the adapter.
     */
    private ArrayList<BluetoothDevice> mDiscoveredBluetoothDevices;

    /**
     * Last heart-rate text shown, such as "72 bpm", or the placeholder after a disconnect; used to
     * skip updates that would repeat the same text.
     */
    private String mHeartRate;

    /**
     * Set by each reading and cleared on disconnect or a null-device broadcast; together with the
     * service intent, it decides whether switching devices needs confirmation.
     */
    private boolean mIsHeartRateAvailable;

    /**
     * Non-null only between this activity starting and stopping the service.
     */
    private Intent mIntentBluetoothLEService;
    private BluetoothLEReceiver mBluetoothLEReceiver;

    /**
     * Device picked while another is streaming, held until newConnectionConfirmed uses it.
     */
    private BluetoothDevice mNewBluetoothDevice;

    /**
     * Lollipop-and-later scan callback, kept because stopping a scan requires the same object that
     * started it.
     */
    private ScanCallback mScanCallback;

    /**
     * Pre-Lollipop scan results are posted to the UI thread, because updateBluetoothList changes
     * the adapter's list and the view visibility.
     */
    private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBluetoothList(bluetoothDevice);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_connected);

        mApplication = EvalDMApplication.getInstance();

        mHandler = new Handler();

        mDiscoveredBluetoothDevices = new ArrayList<>();

        initViews();

        // The receiver stays registered from onCreate until onDestroy, so broadcasts are handled
        // even while the page is in the background.
        registerBluetoothLEReceiver(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // Scanning is stopped before the adapter reference is cleared; once mBluetoothAdapter
            // is null, scanLEDevices does nothing.
            scanLEDevices(false);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (mHandler != null) {
            // A null token removes every callback and message posted to mHandler.
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter = null;
        }

        registerBluetoothLEReceiver(false);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10 is the request code initBluetooth uses for the enable-Bluetooth prompt. If the user
        // enables Bluetooth, the flow continues as in initBluetooth's enabled branch. Declining
        // leaves the list empty with no scan.
        if (resultCode == RESULT_OK && requestCode == 10)
        {
            showDeviceList();
            scanLEDevices(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawer_header:
                finish();
                break;
            case R.id.button_toolbar_left:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {
        menuItem.setChecked(true);
        mDrawerLayout.closeDrawer(GravityCompat.START);

        // Let the drawer close before switching pages
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (menuItem.getItemId()) {
                    case R.id.drawer_item_user:
                        Intent intentUser = new Intent(ConnectedActivity.this, UserActivity.class);
                        startActivity(intentUser);
                        finish();
                        break;
                    case R.id.drawer_item_accessories:
                        mDrawerLayout.closeDrawers();
                        break;
                    case R.id.drawer_item_about:
                        Intent intentAbout = new Intent(ConnectedActivity.this, AboutActivity.class);
                        startActivity(intentAbout);
                        finish();
                        break;
                    default:
                        break;
                }
            }
        }, 250);

        return true;
    }

    private void initViews() {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                R.string.open,
                R.string.close);

        mDrawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        mEmptyDeviceLabel = findViewById(R.id.textview_empty_device);
        mEmptyDeviceSubLabel = findViewById(R.id.textview_check_accessory);

        TextView textViewDrawer = LayoutInflater.from(this).inflate(R.layout.drawer_header,
                navigationView).findViewById(R.id.drawer_header);
        textViewDrawer.setOnClickListener(this);

        Toolbar toolbar = findViewById(R.id.navigation_toolbar);
        ImageButton buttonToolbarLeft = toolbar.findViewById(R.id.button_toolbar_left);
        buttonToolbarLeft.setImageResource(R.drawable.button_back);
        buttonToolbarLeft.setVisibility(View.VISIBLE);
        buttonToolbarLeft.setOnClickListener(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mToolbarTitle = toolbar.findViewById(R.id.textview_toolbar_title);
        mToolbarTitle.setText(getString(R.string.connected_accessories));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView recyclerViewConnectedDevices = findViewById(R.id.recycler_connected_list);
        recyclerViewConnectedDevices.setLayoutManager(layoutManager);
        recyclerViewConnectedDevices.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        mConnectedDevicesAdapter = new ConnectedAdapter(mDiscoveredBluetoothDevices, this);
        recyclerViewConnectedDevices.setAdapter(mConnectedDevicesAdapter);

        // The support check runs last, because initBluetooth can call showDeviceList and
        // scanLEDevices, which need the labels, title and adapter set above.
        checkDeviceBLESupport();
    }

    private void showDeviceList() {
        Log.i(TAG, "BT Device: " + mApplication.getBluetoothDevice());

        // Seeds the list with the device already stored in the application object, so it is listed
        // before the scan finds it; otherwise the empty-state labels are shown.
        if (mApplication.getBluetoothDevice() != null) {
            mDiscoveredBluetoothDevices.add(mApplication.getBluetoothDevice());
            mEmptyDeviceLabel.setVisibility(View.GONE);
            mEmptyDeviceSubLabel.setVisibility(View.GONE);
        } else {
            mEmptyDeviceLabel.setVisibility(View.VISIBLE);
            mEmptyDeviceSubLabel.setVisibility(View.VISIBLE);
        }
    }

    private void initBluetooth() {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // While Bluetooth is off, the remembered device is cleared and the user is asked to enable
        // it; the answer arrives in onActivityResult.
        if (!mBluetoothAdapter.isEnabled()) {
            mApplication.setBluetoothDevice(null);

            Intent intentEnableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intentEnableBluetooth, 10);
        } else {
            showDeviceList();
            scanLEDevices(true);
        }
    }

    private void checkDeviceBLESupport() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Without BLE, initBluetooth is skipped, so mBluetoothAdapter stays null and every
            // scanLEDevices call does nothing.
            showErrorPopup(getString(R.string.error), "You're device did not support BLE", 2);
        } else {
            initBluetooth();
        }
    }

    /**
     * Does nothing when there is no adapter. Starting picks the API by SDK level and sets the
     * title to the searching text, and stopping restores the normal title. Nothing here limits the
     * scan time, so a started scan runs until it is stopped with false.
     */
    private void scanLEDevices(boolean enable) {
        if (mBluetoothAdapter != null) {
            if (enable) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Each start creates a new callback and overwrites the previous reference.
                    mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            super.onScanResult(callbackType, result);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                updateBluetoothList(result.getDevice());
                            }
                        }
                    };
                    mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
                } else {
                    mBluetoothAdapter.startLeScan(mLEScanCallback);
                }
                mToolbarTitle.setText(getString(R.string.devices_searching));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The scan can only be stopped with the callback it was started with
                    if (mScanCallback != null) {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                        mScanCallback = null;
                    }
                } else {
                    mBluetoothAdapter.stopLeScan(mLEScanCallback);
                }
                mToolbarTitle.setText(getString(R.string.connected_accessories));
            }
        }
    }

    private void showErrorPopup(String title, String message, int style) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Any earlier fragment tagged "dialog" is removed first, so at most one popup with that
        // tag exists. The new popup is not cancelable, so only its own buttons close it.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");
        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();
        OkCancelDialogFragment okCancelDialogFragment = OkCancelDialogFragment.newInstance();
        okCancelDialogFragment.setCancelable(false);
        okCancelDialogFragment.setDialogContent(title, message, style);
        okCancelDialogFragment.show(fragmentManager, "dialog");
    }

    private void updateBluetoothList(BluetoothDevice bluetoothDevice) {
        Log.i(TAG, "Device discovered: " + bluetoothDevice.getName());

        // A device is added only if its address is not listed yet and its name is non-null and
        // non-empty. For example, three results from one address add it once, and an unnamed
        // device is never listed.
        if (mDiscoveredBluetoothDevices.isEmpty() || !isDeviceInList(bluetoothDevice)) {
            if (bluetoothDevice.getName() != null && !bluetoothDevice.getName().isEmpty()) {
                mDiscoveredBluetoothDevices.add(bluetoothDevice);
                mConnectedDevicesAdapter.notifyDataSetChanged();
            }
        }

        // The empty-state labels are hidden once anything is listed, including the device seeded
        // by showDeviceList.
        if (!mDiscoveredBluetoothDevices.isEmpty()) {
            Log.i(TAG, "HERE");

            if (mEmptyDeviceLabel.getVisibility() == View.VISIBLE) {
                Log.i(TAG, "set visibility gone");

                mEmptyDeviceLabel.setVisibility(View.GONE);
                mEmptyDeviceSubLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Linear search by exact, case-sensitive address match; rememberLEDevice instead compares
     * while ignoring case.
     */
    private boolean isDeviceInList(BluetoothDevice bluetoothDevice) {
        boolean result = false;
        for (int i = 0; i < mDiscoveredBluetoothDevices.size(); i++) {
            BluetoothDevice tempBluetoothDevice = mDiscoveredBluetoothDevices.get(i);
            if (tempBluetoothDevice.getAddress().equals(bluetoothDevice.getAddress())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Finds the discovered device whose address matches, ignoring case. If readings are already
     * arriving for a different device, that device is kept as pending and a confirmation popup is
     * shown; the same device does nothing. Otherwise the device is stored, its row highlighted and
     * the service started.
     */
    public void rememberLEDevice(String bluetoothDeviceAddress) {
        BluetoothDevice bluetoothDevice = null;
        for (BluetoothDevice tempBluetoothDevice : mDiscoveredBluetoothDevices) {
            if (tempBluetoothDevice.getAddress().equalsIgnoreCase(bluetoothDeviceAddress)) {
                bluetoothDevice = tempBluetoothDevice;
                break;
            }
        }

        if (isBluetoothLEServiceRunning()) {
            if (!isSameBluetoothDevice(bluetoothDevice)) {
                mNewBluetoothDevice = bluetoothDevice;

                String popupTitle = getString(R.string.warning_title);
                String popupMessage = getString(R.string.warning_message);
                showErrorPopup(popupTitle, popupMessage, 0);
            }
        } else {
            mApplication.setBluetoothDevice(bluetoothDevice);
            selectNewDevice(mApplication.getBluetoothDevice().getAddress());
            startBluetoothLEService(true);
        }
    }

    /**
     * Row views are matched by their String tag, which is compared with the address while ignoring
     * case; the match gets the highlight color and every other row turns white.
     */
    private void selectNewDevice(String bluetoothDeviceAddress) {
        ArrayList<View> bluetoothDeviceViewList = mConnectedDevicesAdapter.getBluetoothDeviceViewList();
        for (View bluetoothDeviceView : bluetoothDeviceViewList) {
            String tag = (String) bluetoothDeviceView.getTag();
            if (tag.equalsIgnoreCase(bluetoothDeviceAddress)) {
                bluetoothDeviceView.setBackgroundColor(ContextCompat.getColor(this, R.color.menu_item_background));
            } else {
                bluetoothDeviceView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
            }
        }

        ArrayList<TextView> heartRateTextViewList = mConnectedDevicesAdapter.getHeartRateTextViewList();
        Log.i(TAG, "heart rate textView size: " + heartRateTextViewList.size());
        // Dropped first, so a device without a listed view is looked up again when data arrives.
        mHeartRateLabel = null;
        for (TextView heartRateTextView : heartRateTextViewList) {
            String tag = (String) heartRateTextView.getTag();

            Log.i(TAG, "setting textView: " + tag.equalsIgnoreCase(bluetoothDeviceAddress));

            // Compares with the application's current device, which both callers set just before
            // calling. The match becomes the heart-rate label, and every other row's reading is
            // cleared and hidden.
            if (tag.equalsIgnoreCase(mApplication.getBluetoothDevice().getAddress())) {
                mHeartRateLabel = heartRateTextView;
            } else {
                heartRateTextView.setText("");
                heartRateTextView.setVisibility(View.GONE);
            }
        }
    }

    public void newConnectionConfirmed() {
        // The running service is stopped before the device is swapped, then a fresh service is
        // started for the pending device.
        startBluetoothLEService(false);

        mApplication.setBluetoothDevice(mNewBluetoothDevice);
        selectNewDevice(mApplication.getBluetoothDevice().getAddress());
        startBluetoothLEService(true);
    }

    private boolean isBluetoothLEServiceRunning() {
        // Counts as running only when this activity started the service and a reading has arrived
        // since the last disconnect. A service with no reading yet therefore lets another device
        // replace it without confirmation.
        return (mIntentBluetoothLEService != null && mIsHeartRateAvailable);
    }

    private boolean isSameBluetoothDevice(BluetoothDevice bluetoothDevice) {
        boolean result = true;
        BluetoothDevice currentBluetoothDevice = mApplication.getBluetoothDevice();

        if (currentBluetoothDevice == null || !currentBluetoothDevice.getAddress().equalsIgnoreCase(bluetoothDevice.getAddress())) {
            result = false;
        }

        return result;
    }

    /**
     * true always builds a new intent and calls startService; false stops the service only when
     * this activity started it, then forgets the intent.
     */
    private void startBluetoothLEService(boolean state) {
        Log.i(TAG, "starting service for bluetooth LE: " + state);

        if (state) {
            mIntentBluetoothLEService = new Intent(this, BluetoothLEService.class);
            startService(mIntentBluetoothLEService);
        } else {
            if (mIntentBluetoothLEService != null) {
                stopService(mIntentBluetoothLEService);
                mIntentBluetoothLEService = null;
            }
        }
    }

    private void registerBluetoothLEReceiver(boolean state) {
        if (state) {
            // The receiver is built with these action strings; onConnection switches on the same
            // strings.
            IntentFilter intentFilter = new IntentFilter(".receivers.BluetoothLEReceiver");
            intentFilter.addAction("android.intent.action.ACTION_GATT_CONNECTED");
            intentFilter.addAction("android.intent.action.ACTION_GATT_DISCONNECTED");
            intentFilter.addAction("android.intent.action.ACTION_GATT_SERVICES_DISCOVERED");
            intentFilter.addAction("android.intent.action.ACTION_DATA_AVAILABLE");
            intentFilter.addAction("android.intent.action.EXTRA_DATA");
            intentFilter.addAction("android.intent.action.ACTION_NULL_LE_DEVICE");

            mBluetoothLEReceiver = new BluetoothLEReceiver();
            mBluetoothLEReceiver.setBluetoothLEListener(this);
            registerReceiver(mBluetoothLEReceiver, intentFilter);
        } else {
            if (mBluetoothLEReceiver != null) {
                unregisterReceiver(mBluetoothLEReceiver);
                mBluetoothLEReceiver = null;
            }
        }
    }

    @Override
    public void onConnection(String state) {
        switch (state) {
            case "android.intent.action.ACTION_GATT_CONNECTED":
                Log.i(TAG, "android.intent.action.ACTION_GATT_CONNECTED");
                break;
            case "android.intent.action.ACTION_GATT_DISCONNECTED":
                Log.i(TAG, "android.intent.action.ACTION_GATT_DISCONNECTED");

                // A disconnect shows the placeholder and stops the service, so
                // isBluetoothLEServiceRunning returns false afterwards.
                mIsHeartRateAvailable = false;

                mHeartRate = "-- bpm";
                setHeartRateLabel();

                startBluetoothLEService(false);
                break;
            case "android.intent.action.ACTION_GATT_SERVICES_DISCOVERED":
                Log.i(TAG, "android.intent.action.ACTION_GATT_SERVICES_DISCOVERED");
                break;
            case "android.intent.action.ACTION_DATA_AVAILABLE":
                Log.i(TAG, "android.intent.action.ACTION_DATA_AVAILABLE");

                // The label is looked up here when selectNewDevice found no matching row. The text
                // is not set here; the next changed reading in onHeartRate sets it.
                if (mHeartRateLabel == null) {
                    ArrayList<TextView> heartRateTextViewList = mConnectedDevicesAdapter.getHeartRateTextViewList();
                    for (TextView heartRateTextView : heartRateTextViewList) {
                        String tag = (String) heartRateTextView.getTag();

                        if (tag.equalsIgnoreCase(mApplication.getBluetoothDevice().getAddress())) {
                            mHeartRateLabel = heartRateTextView;
                            break;
                        }
                    }
                }
                break;
            case "android.intent.action.ACTION_NULL_LE_DEVICE":
                Log.i(TAG, "android.intent.action.ACTION_NULL_LE_DEVICE");

                // Same reset as a disconnect, but the service is left running.
                mIsHeartRateAvailable = false;

                mHeartRate = "-- bpm";
                setHeartRateLabel();
                break;
            default:
                break;
        }
    }

    @Override
    public void onHeartRate(int heartRate) {
        Log.i(TAG, "heart rate: " + heartRate);

        mIsHeartRateAvailable = true;

        // For example, 72 becomes "72 bpm". If mHeartRate already holds "72 bpm", the label is not
        // touched.
        String tempHeartRate = heartRate + " bpm";
        if (!tempHeartRate.equalsIgnoreCase(mHeartRate)) {
            mHeartRate = tempHeartRate;
            setHeartRateLabel();
        }
    }

    /**
     * Without a label, the reading is only kept in mHeartRate and logged. Because onHeartRate
     * skips unchanged values, it appears only when a different reading arrives after the label is
     * found.
     */
    private void setHeartRateLabel() {
        if (mHeartRateLabel != null) {
            if (mHeartRateLabel.getVisibility() != View.VISIBLE) {
                mHeartRateLabel.setVisibility(View.VISIBLE);
            }
            mHeartRateLabel.setText(mHeartRate);

            Log.i(TAG, "heart rate label set: " + mHeartRate);
        } else {
            Log.i(TAG, "heart rate label not set: " + mHeartRate);
        }
    }
}
