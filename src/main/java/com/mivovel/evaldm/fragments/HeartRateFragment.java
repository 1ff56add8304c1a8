/*
 * Shows a dialog whose number picker lets the user choose a heart rate from 40 to 240. A caller
 * may preset the starting value with presetHeartRatePickerValue before the dialog is built, since
 * onCreateDialog reads it only once. Both buttons report back to the hosting EvaluationActivity
 * through onClick.
 */
package com.mivovel.evaldm.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;

import com.mivovel.evaldm.R;
import com.mivovel.evaldm.pages.EvaluationActivity;

public class HeartRateFragment extends DialogFragment implements
    DialogInterface.OnClickListener
{
  private NumberPicker mPickerHeartRate;
  /**
   * Stays 0 until presetHeartRatePickerValue is called; a later call does not move a picker that
   * already exists.
   */
  private int mPreviousHeartRate;

  public static HeartRateFragment newInstance()
  {
    return new HeartRateFragment();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View rootView = View.inflate(getActivity(),
                                 R.layout.fragment_heart_rate,
                                 null);
    mPickerHeartRate = rootView.findViewById(R.id.picker_heart_rate);
    mPickerHeartRate.setMaxValue(240);
    mPickerHeartRate.setMinValue(40);

    // With no preset, or a preset of 0 or less, the picker starts at 80.
    if (mPreviousHeartRate > 0)
    {
      mPickerHeartRate.setValue(mPreviousHeartRate);
    }
    else
    {
      mPickerHeartRate.setValue(80);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(rootView);
    builder.setTitle(getString(R.string.cardiac_frequency));
    // The fragment handles both buttons itself; onClick tells them apart by the which argument.
    builder.setPositiveButton(android.R.string.ok, this);
    builder.setNegativeButton(android.R.string.cancel, this);

    return builder.create();
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    Log.i("HeartRateFragment", "picker button clicked: " + which);

    // Get reference of EvaluationActivity instance
    EvaluationActivity activity = (EvaluationActivity) getActivity();

    // Pass picker number value to EvaluationActivity or pass
    // -2 as value if negative button is clicked
    if (which == DialogInterface.BUTTON_POSITIVE)
    {
      activity.setHeartRateValueFromPicker(mPickerHeartRate.getValue());
    }
    else
    {
      activity.setHeartRateValueFromPicker(-2);
    }
  }

  public void presetHeartRatePickerValue(int heartRateValue)
  {
    mPreviousHeartRate = heartRateValue;
  }
}
