/*
 * Forwards GATT broadcasts to the one listener given through setBluetoothLEListener. onReceive
 * switches on the intent action and passes the matching action string to onConnection. The
 * data-available action also reads the "heartRate" int extra and hands it to onHeartRate. Actions
 * not listed are ignored. A listener must be set before any listed action arrives.
 */
package com.mivovel.evaldm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mivovel.evaldm.interfaces.OnBluetoothLEListener;

/**
 * Broadcast receiver for BluetoothLEService's broadcasted messages
 * e.g. onConnectionStateChange, onCharacteristicChanged, onServicesDiscovered
 * */
public class BluetoothLEReceiver extends BroadcastReceiver {

    /**
     * Holds one listener; each call to the setter replaces the previous one.
     */
    private OnBluetoothLEListener mOnBluetoothLEListener;

    /**
     * Accepts an object that implements OnBluetoothLEListener and sets it
     * to mOnBluetoothLEListener. onBluetoothLEListener's onConnection and
     * onHeartRate methods will be called when triggered
     * */
    public void setBluetoothLEListener (OnBluetoothLEListener onBluetoothLEListener) {
        mOnBluetoothLEListener = onBluetoothLEListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.i("BluetoothLEReceiver", "Action: " + action);

        // A switch on a String compares with equals, so a null action throws NullPointerException
        // before any case is tried.
        switch (action) {
            case "android.intent.action.ACTION_GATT_CONNECTED":
                mOnBluetoothLEListener.onConnection("android.intent.action.ACTION_GATT_CONNECTED");
                break;
            case "android.intent.action.ACTION_GATT_DISCONNECTED":
                mOnBluetoothLEListener.onConnection("android.intent.action.ACTION_GATT_DISCONNECTED");
                break;
            case "android.intent.action.ACTION_GATT_SERVICES_DISCOVERED":
                mOnBluetoothLEListener.onConnection("android.intent.action.ACTION_GATT_SERVICES_DISCOVERED");

                break;
            case "android.intent.action.ACTION_DATA_AVAILABLE":
                // Defaults to 0 when the extra is absent.
                int heartRateValue = intent.getIntExtra("heartRate", 0);

                //report the connection along with every heart rate update
                mOnBluetoothLEListener.onConnection("android.intent.action.ACTION_DATA_AVAILABLE");

                // Called after onConnection, so the listener sees the connection update before the
                // heart rate value.
                mOnBluetoothLEListener.onHeartRate(heartRateValue);

                break;
            // BluetoothLEService sends this when the application holds no Bluetooth device to
            // connect to.
            case "android.intent.action.ACTION_NULL_LE_DEVICE":
                mOnBluetoothLEListener.onConnection("android.intent.action.ACTION_NULL_LE_DEVICE");
                break;
            default:
                break;
        }

    }
}
