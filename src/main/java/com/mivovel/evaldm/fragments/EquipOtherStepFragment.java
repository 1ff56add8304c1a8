package com.mivovel.evaldm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovel.evaldm.R;
import com.mivovel.evaldm.interfaces.OnModifyEquipmentListener;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.utils.Tools;

/**
 * Edits the single height of a stair. For step_i, the height field is hidden and the equipment is
 * reported unwritten.
 */
public class EquipOtherStepFragment extends Fragment implements TextWatcher {

    private Equipment mEquipment;
    private EditText mEditTextHeight;
    private OnModifyEquipmentListener mOnModifyEquipmentListener;
    /**
     * The listener is attached before setText in onCreateView, so the first afterTextChanged comes
     * from that code call. It is skipped rather than reported as an edit.
     */
    private boolean mIsFirstLoad = true;

    public EquipOtherStepFragment() {
        // Required empty public constructor
    }

    public static EquipOtherStepFragment newInstance(String kind) {
        EquipOtherStepFragment equipOtherStepFragment = new EquipOtherStepFragment();
        Bundle args = new Bundle(1);
        args.putString("kind", kind);
        equipOtherStepFragment.setArguments(args);

        return equipOtherStepFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the field is written back and, if this is the page on
        // screen, the current equipment is pushed to the listener.
        setValues();
        if (getUserVisibleHint()) notifyEquipmentChanges();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_equip_other_step, container, false);

        String kind = getArguments().getString("kind", "");

        ImageView imageViewEquipment = view.findViewById(R.id.imageview_equipment);
        mEditTextHeight = view.findViewById(R.id.edittext_level_1);
        mEditTextHeight.addTextChangedListener(this);

        TextView textViewLabel = view.findViewById(R.id.textview_level_height);

        // Depending on the kind of equipment we will have
        // step_i or stair
        if (kind.equals("stair")) {
            imageViewEquipment.setImageResource(R.drawable.ic_stair);
            textViewLabel.setText(R.string.details_stair_height);
            // New equipment starts without a height
            if (mEquipment == null) {
                mEquipment = new Equipment();
                mEquipment.setHeight1(0f);
            } else {
                //disable editing of the height for existing equipment
                mEditTextHeight.setEnabled(false);
            }
            // A stair always has exactly one height.
            mEquipment.setHeights(1);
            float height = mEquipment.getHeight1();
            // A height of 0 shows as an empty field, not "0.0".
            mEditTextHeight.setText(height > 0 ? String.valueOf(height) : "");
        } else if (kind.equals("step_i")) {
            imageViewEquipment.setImageResource(R.drawable.ic_step_i);
            textViewLabel.setText(R.string.details_step_dm_level);
            // Reported as is, so the activity saves the Step DM without measurements
            if (mEquipment == null) mEquipment = new Equipment();
            mEditTextHeight.setVisibility(View.GONE);
            view.findViewById(R.id.textview_cm_1).setVisibility(View.GONE);
        }

        return view;
    }

    public void setOnModifyEquipmentListener(OnModifyEquipmentListener listener) {
        mOnModifyEquipmentListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!mIsFirstLoad) {
            setValues();
            notifyEquipmentChanges();
        } else {
            mIsFirstLoad = false;
        }

    }

    public void setEquipment(Equipment equipment) {
        mEquipment = equipment;
    }

    private void notifyEquipmentChanges() {
        // Nothing is sent until both a listener and an equipment are set.
        if (mOnModifyEquipmentListener != null && mEquipment != null) {
            mOnModifyEquipmentListener.onModify(mEquipment);
        }
    }

    private void setValues() {
        // A hidden field, as in step_i, leaves the equipment untouched. This also avoids touching
        // mEquipment when it was never set.
        if (mEditTextHeight.getVisibility() == View.VISIBLE) {
            String strHeight = mEditTextHeight.getText().toString();
            if (!strHeight.isEmpty()) {
                // A lone "." reads as no height, like an empty field.
                float height = Tools.parseNumber(strHeight);
                mEquipment.setHeight1(height);
            } else {
                // Clearing the field stores a height of 0, the same value used for new equipment.
                mEquipment.setHeight1(0f);
            }
        }
    }
}
