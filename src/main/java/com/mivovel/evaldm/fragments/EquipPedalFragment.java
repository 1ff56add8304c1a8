/*
 * Shows one pedal machine's power-accuracy choice (1, 5 or 10) as three radio buttons and keeps it
 * in an Equipment object, which it hands to an OnModifyEquipmentListener. newInstance stores the
 * machine kind in the arguments, and onCreateView reads it back to pick the picture. If
 * setEquipment supplies an Equipment before the view is built, the buttons come up disabled and
 * show the stored value. Otherwise a fresh Equipment with accuracy 1 is created and the buttons
 * stay usable. Each click updates the Equipment and the colors and notifies the listener, and so
 * does each resume while the page is the visible one.
 */
package com.mivovel.evaldm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.mivovel.evaldm.R;
import com.mivovel.evaldm.interfaces.OnModifyEquipmentListener;
import com.mivovel.evaldm.models.Equipment;

/**
 * The fragment for setting pedal equipment.
 */
public class EquipPedalFragment extends Fragment implements View.OnClickListener {

    /**
     * The same object is passed to onModify on every notification. Whether it is null when
     * onCreateView runs decides between the editable view and the locked one.
     */
    private Equipment mEquipment;
    private RadioButton mButtonWatt1;
    private RadioButton mButtonWatt5;
    private RadioButton mButtonWatt10;

    private OnModifyEquipmentListener mOnModifyEquipmentListener;

    /**
     * Stores the kind under the key "kind" for onCreateView. That method calls getArguments() with
     * no null check, so the fragment needs arguments set, as this factory does.
     */
    public static EquipPedalFragment newInstance(String pedalType) {
        EquipPedalFragment fragment = new EquipPedalFragment();

        Bundle args = new Bundle(1);
        args.putString("kind", pedalType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        // Each resume of the page on screen re-sends the current equipment, so the listener holds
        // it even if the user never taps a button. Other pages stay silent: onModify applies a
        // report to the kind on screen.
        super.onResume();

        Log.i("EquipPedalFragment", "OnResume");

        // Notify the listener of the current equipment
        if (getUserVisibleHint()) notifyEquipmentChanges();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equip_pedal, container, false);

        ImageView imageViewEquipment = view.findViewById(R.id.imageview_equipment);

        mButtonWatt1 = view.findViewById(R.id.button_watt_1);
        mButtonWatt1.setOnClickListener(this);
        mButtonWatt5 = view.findViewById(R.id.button_watt_5);
        mButtonWatt5.setOnClickListener(this);
        mButtonWatt10 = view.findViewById(R.id.button_watt_10);
        mButtonWatt10.setOnClickListener(this);

        // A null mEquipment means nothing is stored, so accuracy 1 is the default and the buttons
        // stay enabled. A non-null one, whether from setEquipment or from an earlier onCreateView
        // on this same instance, is shown read-only.
        if (mEquipment == null) {
            // First time, show the default view
            mEquipment = new Equipment();
            mEquipment.setPowerAccuracy(1);
            setButtonView(1);
            setSelectedButton(1);
        } else {
            // When returning, show stored view
            mButtonWatt1.setEnabled(false);
            mButtonWatt5.setEnabled(false);
            mButtonWatt10.setEnabled(false);
            // This must run after the setEnabled(false) calls, because setButtonView checks
            // isEnabled() on the chosen button. With 5 stored, button 5 gets the cancel color and
            // the others white, instead of primary.
            setButtonView(mEquipment.getPowerAccuracy());
            setSelectedButton(mEquipment.getPowerAccuracy());
        }

        // An absent "kind" falls back to "", which matches no case, so no image resource is set
        // here.
        String kind = getArguments().getString("kind", "");

        switch (kind) {
            case "bike":
                imageViewEquipment.setImageResource(R.drawable.ic_bike);
                break;
            case "elliptical":
                imageViewEquipment.setImageResource(R.drawable.ic_elliptical);
                break;
            case "rower":
                imageViewEquipment.setImageResource(R.drawable.ic_rower);
                break;
            default:
                break;
        }

        return view;
    }

    /**
     * The listener can be attached before or after the view exists. Until then
     * notifyEquipmentChanges drops every report.
     */
    public void setOnModifyEquipmentListener(OnModifyEquipmentListener onModifyEquipmentListener) {
        mOnModifyEquipmentListener = onModifyEquipmentListener;
    }

    /**
     * Set the text colors of the power accuracy buttons.
     */
    private void setButtonView(int powerAccuracy) {
        // Only 1, 5 and 10 are handled; any other value leaves all colors as they were. The chosen
        // button gets primary when enabled or the cancel color when disabled, and the other two
        // get white.
        switch (powerAccuracy) {
            case 1:
                // Cancel color for the selected value if the buttons are disabled
                if (!mButtonWatt1.isEnabled()) {
                    mButtonWatt1.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.cancel_button_color));
                    mButtonWatt5.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                    mButtonWatt10.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    mButtonWatt1.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonWatt5.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                    mButtonWatt10.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                }
                break;
            case 5:
                // Cancel color for the selected value if the buttons are disabled
                if (!mButtonWatt5.isEnabled()) {
                    mButtonWatt5.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.cancel_button_color));
                    mButtonWatt1.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                    mButtonWatt10.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    mButtonWatt5.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonWatt1.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                    mButtonWatt10.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                }
                break;
            case 10:
                // Cancel color for the selected value if the buttons are disabled
                if (!mButtonWatt10.isEnabled()) {
                    mButtonWatt10.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.cancel_button_color));
                    mButtonWatt5.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                    mButtonWatt1.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    mButtonWatt10.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonWatt5.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                    mButtonWatt1.setTextColor(
                            ContextCompat.getColor(getActivity(), R.color.white));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Set the selected View.
     */
    private void setSelectedButton(int powerAccuracy) {
        // Handles the same three values as setButtonView and ignores any other. It is called only
        // from onCreateView; on a click, the tapped RadioButton checks itself.
        switch (powerAccuracy) {
            case 1:
                mButtonWatt1.setChecked(true);
                mButtonWatt5.setChecked(false);
                mButtonWatt10.setChecked(false);
                break;
            case 5:
                mButtonWatt1.setChecked(false);
                mButtonWatt5.setChecked(true);
                mButtonWatt10.setChecked(false);
                break;
            case 10:
                mButtonWatt1.setChecked(false);
                mButtonWatt5.setChecked(false);
                mButtonWatt10.setChecked(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Updates the color and the stored accuracy, but not the checked states. The listener is
        // notified after the switch, even for an unmatched id.
        switch (view.getId()) {
            case R.id.button_watt_1:
                setButtonView(1);
                mEquipment.setPowerAccuracy(1);
                break;
            case R.id.button_watt_5:
                setButtonView(5);
                mEquipment.setPowerAccuracy(5);
                break;
            case R.id.button_watt_10:
                setButtonView(10);
                mEquipment.setPowerAccuracy(10);
                break;
            default:
                break;
        }
        notifyEquipmentChanges();
    }

    /**
     * Only stores the reference and does not refresh any view. The value reaches the screen only
     * through a later onCreateView, and reaches the listener through the next notification.
     */
    public void setEquipment(Equipment equipment) {
        this.mEquipment = equipment;
    }

    /**
     * Notify any changes in Equipment to the listener.
     */
    private void notifyEquipmentChanges() {
        // Skips silently when either is missing, so a resume before a listener is attached sends
        // nothing.
        if (mOnModifyEquipmentListener != null && mEquipment != null) {
            mOnModifyEquipmentListener.onModify(mEquipment);
        }
    }
}
