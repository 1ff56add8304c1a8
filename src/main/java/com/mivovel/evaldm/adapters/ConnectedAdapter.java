/*
 * Shows Bluetooth devices in a RecyclerView, one row per device with its name and a heart-rate
 * text view. Each bound row and heart-rate view is tagged with the device address and kept in
 * lists that callers read through the two getters, so they can find a device's views by address. A
 * tap on a row passes the tagged address to the hosting ConnectedActivity. The row whose device is
 * the same object as the application's current device is drawn in the highlight color.
 */
package com.mivovel.evaldm.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.pages.ConnectedActivity;

import java.util.ArrayList;

public class ConnectedAdapter extends RecyclerView.Adapter<ConnectedAdapter.ConnectedViewHolder> {

    /**
     * Static, so all instances share one list, and each new adapter replaces it for every
     * instance.
     */
    private static ArrayList<BluetoothDevice> mConnectedList;
    private EvalDMApplication mApplication;
    private Context mContext;
    /**
     * Grows by one entry per distinct holder view ever bound, and is never cleared, so it can hold
     * more views than there are devices.
     */
    private ArrayList<View> mBluetoothDeviceViewList;
    private ArrayList<TextView> mHeartRateTextViewList;

    public ConnectedAdapter(ArrayList<BluetoothDevice> connectedList, Context context) {
        mConnectedList = connectedList;
        mApplication = EvalDMApplication.getInstance();
        mContext = context;
        mBluetoothDeviceViewList = new ArrayList<>();
        mHeartRateTextViewList = new ArrayList<>();
    }

    @Override
    public ConnectedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_accessory, parent, false);

        return new ConnectedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ConnectedViewHolder holder, int position) {
        BluetoothDevice bluetoothDevice = mConnectedList.get(position);

        holder.mConnectedAccessory.setText(bluetoothDevice.getName());
        // Both the row and its heart-rate view are tagged with the device address, and each view
        // is listed once however often it is rebound. The click handler and anyone scanning the
        // returned lists rely on this tag.
        holder.mView.setTag(bluetoothDevice.getAddress());
        if (!mBluetoothDeviceViewList.contains(holder.mView))
            mBluetoothDeviceViewList.add(holder.mView);

        holder.mTextViewHeartRate.setTag(bluetoothDevice.getAddress());
        if (!mHeartRateTextViewList.contains(holder.mTextViewHeartRate))
            mHeartRateTextViewList.add(holder.mTextViewHeartRate);

        // A recycled row may still carry another device's highlight.
        holder.mView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
        if (mApplication.getBluetoothDevice() != null) {
            // Compares references, not addresses, so only the exact device object held by the
            // application gets the highlight.
            if (mApplication.getBluetoothDevice() == bluetoothDevice)
                holder.mView.setBackgroundColor(ContextCompat.getColor(mContext,
                        R.color.menu_item_background));
        }
    }

    @Override
    public int getItemCount() {
        return mConnectedList.size();
    }

    public class ConnectedViewHolder extends RecyclerView.ViewHolder {

        public TextView mConnectedAccessory;
        public TextView mTextViewHeartRate;
        public View mView;

        public ConnectedViewHolder(View view) {
            super(view);

            mConnectedAccessory = view.findViewById(R.id.textview_connected_acc);
            mTextViewHeartRate = view.findViewById(R.id.textview_heart_rate);
            mView = view;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String deviceAddress = (String) view.getTag();
                    // The row's context must be a ConnectedActivity, or this cast throws a
                    // ClassCastException.
                    ConnectedActivity connectedActivity = (ConnectedActivity) view.getContext();
                    connectedActivity.rememberLEDevice(deviceAddress);
                }
            });
        }
    }

    /**
     * Both getters return the live lists rather than copies, and each view's tag is the address of
     * the device it was last bound to.
     */
    public ArrayList<View> getBluetoothDeviceViewList() {
        return mBluetoothDeviceViewList;
    }
    public ArrayList<TextView> getHeartRateTextViewList() {
        return mHeartRateTextViewList;
    }
}
