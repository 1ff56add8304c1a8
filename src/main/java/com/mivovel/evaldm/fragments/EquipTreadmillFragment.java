package com.mivovel.evaldm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mivovel.evaldm.R;
import com.mivovel.evaldm.interfaces.OnModifyEquipmentListener;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.utils.Tools;

/**
 * Form for a treadmill's maximal speed and incline. New equipment is editable and is reported to
 * the listener on every text change. Equipment given through setEquipment is shown read-only.
 */
public class EquipTreadmillFragment extends Fragment implements
    TextWatcher, CompoundButton.OnCheckedChangeListener
{
  private boolean mIsEditMode = false;
  private boolean mIsFirstLoad = true;
  private EditText mEditTextMaxSpeed;
  private EditText mEditTextMaxSlope;

  private OnModifyEquipmentListener mOnModifyEquipmentListener;
  private Equipment mEquipment;

  public static EquipTreadmillFragment newInstance()
  {
    return new EquipTreadmillFragment();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // New equipment: copies the fields into mEquipment. On the page on screen it is reported, so
    // the listener holds the current values after each resume; edit mode keeps the stored ones.
    if (!mIsEditMode) setValues();
    if (getUserVisibleHint()) notifyEquipmentChanges();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    View rootView = inflater.inflate(
                               R.layout.fragment_equip_treadmill,
                               container, false);

    // Get EditText and Switch UI components
    mEditTextMaxSpeed = rootView.findViewById(
                                      R.id.edittext_max_speed);
    mEditTextMaxSlope = rootView.findViewById(
                                      R.id.edittext_max_slope);
    SwitchCompat switchSlope = rootView.findViewById(
                                                          R.id.switch_slope);

    // If entering a new treadmill equipment
    if (mEquipment == null)
    {
      // setEquipment must run before the view is created to get edit mode. Otherwise a fresh
      // Equipment starts at speed 0 and incline 0.
      mIsEditMode = false;
      mEquipment = new Equipment();

      // Let maximal speed and inclination value to be 0 initially
      mEquipment.setMaximalSpeed(0);
      mEquipment.setMaximalIncline(0);

      // Watchers are attached only for new equipment, so in edit mode typing never reaches
      // setValues.
      mEditTextMaxSpeed.addTextChangedListener(this);
      mEditTextMaxSlope.addTextChangedListener(this);
      // Let switch turn off, disabling maximal incline EditText
      mEditTextMaxSlope.setEnabled(false);
      switchSlope.setOnCheckedChangeListener(this);
    }
    else    // Editing existing treadmill equipment
    {
      mIsEditMode = true;
      // If equipment has moving slope
      switchSlope.setChecked(mEquipment.getMaximalIncline() > 0);
      // The switch is on when the stored incline is above 0; for example, 0 gives off. No change
      // listener is attached in this branch, so setChecked leaves the slope field untouched.
      switchSlope.setEnabled(false);

      // Display equipment's maximal inclination
      mEditTextMaxSlope.setText(String.valueOf(mEquipment
                                                    .getMaximalIncline()));
      mEditTextMaxSlope.setEnabled(false);

      // Display equipment's maximal speed
      mEditTextMaxSpeed.setText(String.valueOf(mEquipment.getMaximalSpeed()));
      mEditTextMaxSpeed.setEnabled(false);
    }

    return rootView;
  }

  public void setOnModifyEquipmentListener(
                  OnModifyEquipmentListener onModifyEquipmentListener)
  {
    mOnModifyEquipmentListener = onModifyEquipmentListener;
  }

  public void setEquipment(Equipment equipment)
  {
    mEquipment = equipment;
  }

  private void notifyEquipmentChanges()
  {
    if (mOnModifyEquipmentListener != null && mEquipment != null)
    {
      mOnModifyEquipmentListener.onModify(mEquipment);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start,
                                int count, int after) { }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) { }

  @Override
  public void afterTextChanged(Editable s)
  {
    if (mIsEditMode && mIsFirstLoad)
    {
      mIsFirstLoad = false;
    }
    else
    {
      setValues();
      notifyEquipmentChanges();
    }
  }

  /**
   * Empty text counts as 0, and so does text that is not a number, such as a lone "." or "-".
   */
  private void setValues()
  {
    // Get value from maximum speed EditText and parse it into float
    String speed = mEditTextMaxSpeed.getText().toString();
    Log.i("EquipTreadmillFragment", "Speed: " + speed);
    if (!speed.isEmpty())
    {
      mEquipment.setMaximalSpeed(Tools.parseNumber(speed));
    }
    else
    {
      mEquipment.setMaximalSpeed(0);
    }

    // If the slope switch is on (EditText is enabled)
    if (mEditTextMaxSlope.isEnabled())
    {
      // Get maximum inclination value from its EditText
      // and parse it into float value
      String slope = mEditTextMaxSlope.getText().toString();
      Log.i("EquipTreadmillFragment", "Slope: " + slope);
      if (!slope.isEmpty())
      {
        mEquipment.setMaximalIncline(Tools.parseNumber(slope));
      }
      else
      {
        mEquipment.setMaximalIncline(0);
      }
    }
    else
    {
      // The slope field's enabled state stands for the switch, so a disabled field forces incline
      // 0 whatever text it holds.
      mEquipment.setMaximalIncline(0);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    Log.i("EquipTreadmillFragment", "switch state: " + isChecked);
    // Enabling comes before setText so that the afterTextChanged fired by setText sees the new
    // state in setValues.
    mEditTextMaxSlope.setEnabled(isChecked);

    if (!isChecked)
    {
      mEditTextMaxSlope.setText("");
      mEquipment.setMaximalIncline(0);
    }
    else
    {
      // The cast drops the fraction, so 2.5 is shown as "2" and read back as 2.0. After switching
      // off, this shows "0".
      mEditTextMaxSlope.setText("" + (int) mEquipment.getMaximalIncline());
    }
  }
}
