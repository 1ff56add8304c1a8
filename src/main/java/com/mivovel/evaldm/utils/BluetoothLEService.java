package com.mivovel.evaldm.utils;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.mivovel.evaldm.EvalDMApplication;

import java.util.UUID;

/**
 * Service to do Bluetooth Low Energy things. This service connects to the LE heart rate device
 * and broadcasts connection events and heart rate data to which the activities can respond.
 */
public class BluetoothLEService extends Service {

    /**
     * This is set by connectGatt in onStartCommand. It is set back to null on logout or in
     * onDestroy, so close() runs only once.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * This is assigned before connectGatt is called, so the GATT callbacks can already use it.
     */
    private EvalDMApplication mApplication;

    //From heart rate services and profile

    //Heart Rate Measurement characteristic UUID
    private final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    //Heart Rate Service UUID
    private final static UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    //notification characteristic
    private final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /*Callback to get service and descriptor for gatt*/
    //this is when a connection to the LE device is established, but the services data is not know yet.
    //Service discovery happens in onServicesDiscovered
    private final BluetoothGattCallback mGattCallback  = new BluetoothGattCallback(){
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("BluetoothLEService", "onConnectionStateChange");

            //if connection successful returns 0 or GATT_SUCCESS
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                Log.i("BluetoothLEService", "I am still connected to the bluetooth gat device: " + gatt.getDevice());

                Log.i("BluetoothLEService", "Discover Services: ");

                // Discovery is asynchronous and its result arrives in onServicesDiscovered.
                // CONNECTED is therefore broadcast before any service is known.
                gatt.discoverServices(); // Discover services in the Bluetooth LE device

                broadcastLEConnectionEvent("android.intent.action.ACTION_GATT_CONNECTED");

                mApplication.setIsLEConnected(true);

            }else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_DISCONNECTED){
                Log.i("BluetoothLEService","I am disconnected to the bluetooth gat device: ");

                broadcastLEConnectionEvent("android.intent.action.ACTION_GATT_DISCONNECTED");

                mApplication.setIsLEConnected(false);

                // A clean disconnect ends the service. onDestroy then closes the GATT object if it
                // is still set.
                stopSelf();

            }else if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i("BluetoothLEService", "Failure encountered. Did not connect");


                broadcastLEConnectionEvent("android.intent.action.ACTION_GATT_DISCONNECTED");

                // On a failed status the link is dropped here. close() is left to onDestroy, which
                // runs after stopSelf.
                gatt.disconnect();
                mApplication.setIsLEConnected(false);
                stopSelf();
            }
        }

        /*After connecting to GATT Server, you should discover bluetooth device's BLE services*/
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("BluetoothLEService", "onServicesDiscovered");
            Log.i("BluetoothLEService", "status: " + status);

            //if connection successful returns 0 or GATT_SUCCESS
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //heart rate service of the device
                BluetoothGattService gattService = gatt.getService(UUID_HEART_RATE_SERVICE);

                //heart rate characteristic
                BluetoothGattCharacteristic gattCharacteristic = gattService != null
                        ? gattService.getCharacteristic(UUID_HEART_RATE_MEASUREMENT) : null;

                //if service or characteristic does not exist, it is null. Check if null to prevent fatal error
                if (gattCharacteristic != null) {

                    /*After the services are discovered, go find the corresponding descriptor from gatt server
                    * we use the setCharacteristicNotification method to enable notification on the descriptor.*/
                    gatt.setCharacteristicNotification(gattCharacteristic,true);

                    //necessary to get heart rate updates for device
                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
                    // setCharacteristicNotification only enables delivery on the phone side.
                    // Writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor is
                    // what makes the sensor start sending measurements.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    //write to the characteristic description
                    gatt.writeDescriptor(descriptor);

                }else {
                    // A successful subscription broadcasts nothing here. The activities learn
                    // about it from the first ACTION_DATA_AVAILABLE.
                    broadcastLEConnectionEvent("android.intent.action.ACTION_GATT_SERVICES_DISCOVERED");
                }
            }

        }


        //this is when we have update in data. Must happen after service and gat discovery, and writeDescriptor
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                int heartRate;
                int flag;
                int format = -1;
                //the flags byte of the measurement tells the heart rate format
                flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                // Bit 0 of the flags byte picks the width of the value. Flags 0x00 followed by
                // byte 0x48 gives UINT8 72. Flags 0x01 followed by bytes 0x2C 0x01 gives
                // little-endian UINT16 300.
                if ((flag & 0x01) != 0) {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                    Log.d("BluetoothLEService", "Heart rate format UINT16.");
                } else {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                    Log.d("BluetoothLEService", "Heart rate format UINT8.");
                }
                // The value always starts at offset 1, right after the flags byte.
                heartRate = characteristic.getIntValue(format, 1);
                Log.i("BluetoothLEService", "Heart rate: " + heartRate);

                //broadcast the heart rate value
                broadcastHeartRateEvent("android.intent.action.ACTION_DATA_AVAILABLE", heartRate);

            }

            /*If the user logs out of his account. Stop and disallow any change to gatt object*/
            if (mApplication.isLoggedOut()) {
                // Logout is only checked when a notification arrives, so the connection ends with
                // the first measurement after logout.
                if (mBluetoothGatt != null) {
                    //Disconnect the bluetooth gatt connect
                    mBluetoothGatt.disconnect();

                    //clear the local gatt cache
                    mBluetoothGatt.close();
                    // Setting this to null makes later notifications, and onDestroy after the
                    // stopSelf below, skip the connection.
                    mBluetoothGatt = null;
                    stopSelf();
                }

                Log.i("BluetoothLEService", "service stopped");
            }
        }

    };


    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        //set to null cause we are not using this
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mApplication = EvalDMApplication.getInstance();

        // The device is taken from the application object. Without one, NULL_LE_DEVICE is
        // broadcast and no connection is attempted.
        BluetoothDevice bluetoothDevice =  mApplication.getBluetoothDevice();

        if (bluetoothDevice != null) {
            //Connect to the Gatt server of the bluetooth device
            // callback: onConnectionStateChange of object mGattCallback will capture result of run;
            //this, is the context. false, disables autoconnect
            Log.i("BluetoothLEService", "starting bluetoothGatt");
            // With autoConnect false, Android makes a direct connection attempt and reports
            // failure through onConnectionStateChange.
            mBluetoothGatt = bluetoothDevice.connectGatt(this, false, mGattCallback);

        } else {
            broadcastLEConnectionEvent("android.intent.action.ACTION_NULL_LE_DEVICE");
        }
        // After the system kills the service, START_STICKY may restart it with a null intent. That
        // restart still works because the intent is not read, and the device comes from the
        // application.
        return START_STICKY; //keep service running until stopself() or stopService() is called
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Disconnect the bluetooth gatt connect
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();

            //clear the local gatt cache
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        Log.i("BluetoothLEService", "service onDestroyed");
    }

    /**
     * Broadcast a connection event from the Bluetooth Gatt callback.*/

    private void broadcastLEConnectionEvent(final String action) {
        final Intent intentBroadcast = new Intent(action);
        //send the broadcast
        sendBroadcast(intentBroadcast);
    }


    /**
     * Initiate a broadcast to send Heart Rate Data
     * */
    private void broadcastHeartRateEvent(final String action, int heartRateValue) {
        final Intent intentBroadcast = new Intent(action);
        // The "heartRate" key must match the key BluetoothLEReceiver reads.
        intentBroadcast.putExtra("heartRate", heartRateValue);
        sendBroadcast(intentBroadcast);
    }
}
