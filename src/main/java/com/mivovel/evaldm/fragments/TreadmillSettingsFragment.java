/*
 * Dialog where the user picks one target, a speed or an incline, for the next evaluation, checked
 * against the maximums of the Equipment given through setEquipment. The text watcher, the radio
 * group and the slope switch each re-run enableOkButton or set the OK button directly, so OK is
 * enabled only when enableOkButton accepts the value or the switch is off. On OK, onClick turns
 * the input into a speed and incline pair, using -1 for a value not chosen, and passes it to
 * HomeActivity.gotoEvaluationPlayer; both buttons dismiss the dialog.
 */
package com.mivovel.evaldm.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivovel.evaldm.R;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.pages.HomeActivity;

public class TreadmillSettingsFragment extends DialogFragment implements TextWatcher,
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Supplies the maximal speed and incline; it is read in onCreateView and on every validation,
     * so it must be set by then.
     */
    private Equipment mEquipment;
    private SwitchCompat mSwitchSlope;
    private RadioGroup mRadioGroup;
    private RadioButton mRadioButtonSpeed;
    private RadioButton mRadioButtonIncline;
    private TextView mTextViewUnit;
    private TextView mEditTextValues;
    /**
     * While the switch is on, its enabled state is the only gate on what onClick parses.
     */
    private Button mButtonOk;

    public static TreadmillSettingsFragment newInstance() {
        return new TreadmillSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TheDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_treadmill_settings, container, false);
        // Set details for equipment
        TextView details = view.findViewById(R.id.textview_equipment_details);
        String speedLabel = getString(R.string.label_speed_max);
        String inclineLabel = getString(R.string.label_incline_max);
        // Speed is formatted as stored, while incline is cut to an int first, so a maximum of 12.5
        // shows as 12; a maximum of 0 or less shows the no-tilt label instead.
        String detailString = String.format(speedLabel, mEquipment.getMaximalSpeed());
        if (mEquipment.getMaximalIncline() > 0) {
            detailString += "\n" + String.format(inclineLabel, (int)mEquipment.getMaximalIncline());
        }
        else {
            detailString += "\n" + getString(R.string.label_no_tilt);
        }
        details.setText(detailString);

        // Set switch/ radio buttons/ texts etc
        mSwitchSlope = view.findViewById(R.id.switch_slope);
        // Checked before its listener is attached, so the initial state does not fire
        // onCheckedChanged.
        mSwitchSlope.setChecked(true);
        mSwitchSlope.setOnCheckedChangeListener(this);
        mTextViewUnit = view.findViewById(R.id.textView_unit_indicator);

        mEditTextValues = view.findViewById(R.id.edittext_treadmill_value);
        mEditTextValues.addTextChangedListener(this);

        // The OK button, unit label and edit text must be bound before the incline radio is
        // checked below, because that check fires the group listener, which uses all three.
        mButtonOk = view.findViewById(R.id.button_positive);
        mRadioGroup = view.findViewById(R.id.radio_group_treadmill);
        mRadioGroup.setOnCheckedChangeListener(this);
        mRadioButtonSpeed = view.findViewById(R.id.button_speed);
        mRadioButtonIncline = view.findViewById(R.id.button_incline);
        // Fires the RadioGroup listener: it sets the incline colours and unit, and OK is disabled
        // since the text is still empty.
        mRadioButtonIncline.setChecked(true);

        mButtonOk.setEnabled(false);
        mButtonOk.setOnClickListener(this);
        view.findViewById(R.id.button_negative).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_positive) {
            // -1 marks a value not chosen: with the switch on, only the checked target gets the
            // typed value, so speed 8 gives (8, -1) and incline 5 gives (-1, 5).
            float speed = -1f;
            float incline = -1f;

            String value = mEditTextValues.getText().toString();
            if (mSwitchSlope.isChecked()) {
                // Get radio button checked
                int id = mRadioGroup.getCheckedRadioButtonId();

                if (id == R.id.button_speed) {
                    // enableOkButton keeps OK disabled for empty or unparseable text, so with the
                    // switch on, reaching here means the text parsed.
                    speed = (!value.isEmpty()) ? Float.parseFloat(value) : -1f;
                }
                else if (id == R.id.button_incline) {
                    incline = (!value.isEmpty()) ? Float.parseFloat(value) : -1f;
                }

            }
            else {
                // Switch off means no slope: no speed target and incline fixed at 0, giving (-1,
                // 0).
                speed = -1f;
                incline = 0f;
            }
            // Start evaluation
            ((HomeActivity)getContext()).gotoEvaluationPlayer(speed, incline);
        }
        // Reached by both OK and cancel, so either button closes the dialog.
        dismiss();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Change texts on switching between radio buttons
        switch (checkedId) {
            case R.id.button_incline:
                // The checked button's text turns white and the other takes the primary colour;
                // the unit label follows the chosen target.
                mRadioButtonIncline.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                mRadioButtonSpeed.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                mTextViewUnit.setText(R.string.label_incline_percent);
                break;
            case R.id.button_speed:
                mRadioButtonSpeed.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                mRadioButtonIncline.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                mTextViewUnit.setText(R.string.label_speed_meter);
                break;
        }
        // The typed value is checked against the newly chosen range
        enableOkButton(mEditTextValues.getText().toString());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Change appearance of main part of the page according to switch status
        mRadioGroup.setEnabled(isChecked);
        mRadioButtonIncline.setEnabled(isChecked);
        mRadioButtonSpeed.setEnabled(isChecked);
        mTextViewUnit.setEnabled(isChecked);
        mEditTextValues.setEnabled(isChecked);

        if (isChecked) {
            // Check if value entered is appropriate
            enableOkButton(mEditTextValues.getText().toString());
        }
        else {
            mButtonOk.setEnabled(true);
        }
    }

    /**
     * Must be called before the dialog's view is created, since onCreateView reads the maximums.
     */
    public void setEquipment(Equipment equipment) {
        mEquipment = equipment;
    }

    // Listen to change on EditText for the entered value
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit re-checks the value against the range of the checked target.
        enableOkButton(editable.toString());
    }

    /**
     * Check whether value entered by user falls into possible range for current treadmill
     */
    private void enableOkButton(String stringConstraint) {
        // 0 is only a placeholder for empty input, which disables OK below. So is NaN for text that
        // is not a number, such as a lone "." or "-", which fails both range checks.
        float constraint;
        try {
            constraint = (!stringConstraint.isEmpty()) ? Float.parseFloat(stringConstraint) : 0;
        } catch (NumberFormatException e) {
            constraint = Float.NaN;
        }
        int radioButtonId = mRadioGroup.getCheckedRadioButtonId();

        // Speed must lie in (0, max]: with a max of 12, "12" passes while "0" and "12.5" fail.
        // Incline has only the upper bound, so with a max of 10, "0" passes and "11" fails. With
        // no radio checked, the button keeps its state.
        if (!stringConstraint.isEmpty()) {
            if (radioButtonId == R.id.button_speed) {
                mButtonOk.setEnabled((constraint > 0 && constraint <= mEquipment.getMaximalSpeed()));
            }
            else if (radioButtonId == R.id.button_incline) {
                mButtonOk.setEnabled((constraint <= mEquipment.getMaximalIncline()));
            }
        }
        else {
            mButtonOk.setEnabled(false);
        }
    }
}
