/*
 * Edits the name and power accuracy of a pedal equipment hosted in EquipmentActivity. newInstance
 * stores the equipment as JSON together with an edit flag in the arguments, and onCreateView
 * decodes them, fills the name field and preselects one of three radio buttons for 1, 5 or 10
 * watts. The accuracy buttons are disabled when the database already holds an evaluation for that
 * equipment. Every click goes through setButtonView, which shows the chosen button in white text
 * and the other two in the primary color, and getEquipmentName lets the host read the typed name.
 */
package com.mivovel.evaldm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.pages.EquipmentActivity;
import com.google.gson.Gson;

/**
 * This fragment handles "Pedal Equipment"
 * pedal equipment can use (1, 5 or 10) precision on power levels
 */

public class BikeFragment extends Fragment implements View.OnClickListener{

    private RadioButton mButtonWatt1;
    private RadioButton mButtonWatt5;
    private RadioButton mButtonWatt10;
    private EditText mEditTextEquipName;
    private EquipmentActivity mActivity;

    /**
     * equipment is an Equipment serialized as JSON; onCreateView decodes it again from
     * equipment_data.
     */
    public static BikeFragment newInstance(String equipment, boolean isEditMode) {
        BikeFragment bikeFragment = new BikeFragment();

        Bundle bundle = new Bundle();
        bundle.putString("equipment_data", equipment);
        bundle.putBoolean("editMode", isEditMode);
        bikeFragment.setArguments(bundle);

        return bikeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_equip_pedal, container, false);

        Gson gson = new Gson();

        String equipData = getArguments().getString("equipment_data");
        // Gson returns null for a null string, so a new equipment leaves the name empty, every
        // button enabled and none preselected.
        Equipment equipment = gson.fromJson(equipData, Equipment.class);

        boolean isEditMode = getArguments().getBoolean("editMode");

        EvalDMApplication application = EvalDMApplication.getInstance();

        // The cast needs this fragment to be hosted by EquipmentActivity; any other host throws a
        // ClassCastException.
        mActivity = (EquipmentActivity) getActivity();

        //find the power buttons in the layout
        mButtonWatt1 = view.findViewById(R.id.button_watt_1);
        mButtonWatt5 = view.findViewById(R.id.button_watt_5);
        mButtonWatt10 = view.findViewById(R.id.button_watt_10);

        mEditTextEquipName = view.findViewById(R.id.edittext_equipment_name);

        // Retrieve data from equipment object
        if (equipment != null) {
            mEditTextEquipName.setText(equipment.getName());
            // The power accuracy can't be changed once the equipment has an evaluation
            if (application.getDatabaseHelper().getEquipmentEvaluation(equipment.getEquipmentId()) != null) {
                mButtonWatt1.setEnabled(false);
                mButtonWatt10.setEnabled(false);
                mButtonWatt5.setEnabled(false);
            }
        }

        mButtonWatt1.setOnClickListener(this);
        mButtonWatt5.setOnClickListener(this);
        mButtonWatt10.setOnClickListener(this);

        // Pre-select the power accuracy and set the text color
        if (equipment != null) {
            // An accuracy of 0 counts as the default of 1 watt, so the 1 W button is both checked
            // and highlighted.
            if (equipment.getPowerAccuracy() == 0) {
                mButtonWatt1.setChecked(true);
                setButtonView(1);
            } else {
                // The colors are set before the check. A value other than 1, 5 or 10, such as 2,
                // matches no case in either switch, so no button is checked or highlighted.
                setButtonView(equipment.getPowerAccuracy());
                switch (equipment.getPowerAccuracy()) {
                    case 1:
                        mButtonWatt1.setChecked(true);
                        break;
                    case 5:
                        mButtonWatt5.setChecked(true);
                        break;
                    case 10:
                        mButtonWatt10.setChecked(true);
                        break;
                    default:
                        break;
                }
            }

        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Clicks only recolor the buttons; this method changes no checked state and no equipment
        // value.
        switch (view.getId()) {
            case R.id.button_watt_1:
                setButtonView(1);
                break;
            case R.id.button_watt_5:
                setButtonView(5);
                break;
            case R.id.button_watt_10:
                setButtonView(10);
                break;
        }
    }

    // This is to change the text color when buttons are pressed
    private void setButtonView(int wattValue) {
        // Exactly one button gets white text and the other two the primary color; any other value
        // leaves all three colors as they were.
        switch (wattValue) {
            case 1: {
                mButtonWatt1.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                mButtonWatt5.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                mButtonWatt10.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                break;
            }
            case 5: {
                mButtonWatt5.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                mButtonWatt1.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                mButtonWatt10.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                break;
            }
            case 10: {
                mButtonWatt10.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                mButtonWatt5.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                mButtonWatt1.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                break;
            }
        }
    }

    public String getEquipmentName() {
        // Reads the field as it stands, so it returns an empty string when nothing was typed, and
        // it needs onCreateView to have run first.
        return mEditTextEquipName.getText().toString();
    }

}
