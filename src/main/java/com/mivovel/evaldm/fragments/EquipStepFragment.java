/*
 * Lets the user set how many steps a step machine has (2 to 6 with the buttons) and type one
 * height per step, keeping them in an Equipment that is reported to an OnModifyEquipmentListener.
 * The level count drives setHeightLevel, which shows that many fields, fills them from the
 * Equipment and zeroes the heights above the count. Text changes drive setValues, which copies the
 * visible fields back into the Equipment. mIsSettingValues marks programmatic text changes so they
 * are not parsed back, and notifyEquipmentChanges writes the count into the Equipment before each
 * report. An Equipment given through setEquipment before the view is built is shown locked.
 */
package com.mivovel.evaldm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivovel.evaldm.R;
import com.mivovel.evaldm.interfaces.OnModifyEquipmentListener;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.utils.Tools;

public class EquipStepFragment extends Fragment implements TextWatcher, View.OnClickListener {

    private Equipment mEquipment;
    /**
     * The buttons keep this within 2..6, but onCreateView can load any value from a stored
     * Equipment. setHeightLevel draws layouts only for 1..6; any other value only updates the
     * number text.
     */
    private int mLevelNumber = 2;
    private ImageView mImageViewEquipment;
    private TextView mTextViewLevel;
    private TextView mTextView1;
    private TextView mTextView2;
    private TextView mTextView3;
    private TextView mTextView4;
    private TextView mTextView5;
    private TextView mTextView6;
    private EditText mEditText1;
    private EditText mEditText2;
    private EditText mEditText3;
    private EditText mEditText4;
    private EditText mEditText5;
    private EditText mEditText6;
    private OnModifyEquipmentListener mOnModifyEquipmentListener;

    // Flag to judge if values are being set programmatically, not by user.
    // If true, this don't lead to equipment setting.
    private boolean mIsSettingValues = false;

    /**
     * Takes no arguments, since onCreateView reads nothing from getArguments(). The Equipment and
     * listener come through the setters.
     */
    public static EquipStepFragment newInstance() {
        return new EquipStepFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the heights from the fields before reporting, so the Equipment matches the
        // screen when the page comes back. This runs whether or not the page is visible; only the
        // report depends on visibility.
        setValues();
        if (getUserVisibleHint()) notifyEquipmentChanges();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equip_steps, container, false);

        // Raised before any text can be set, because the setText calls below and in the level
        // methods fire afterTextChanged, which must not run setValues on half-filled fields. It is
        // lowered just before returning.
        mIsSettingValues = true;

        mImageViewEquipment = view.findViewById(R.id.imageview_equipment);
        mTextViewLevel = view.findViewById(R.id.textview_num_levels);

        Button buttonIncrease = view.findViewById(R.id.button_plus);
        buttonIncrease.setOnClickListener(this);

        final Button buttonDecrease = view.findViewById(R.id.button_minus);
        buttonDecrease.setOnClickListener(this);

        mTextView1 = view.findViewById(R.id.textview_cm_1);
        mEditText1 = view.findViewById(R.id.edittext_level_1);
        mEditText1.addTextChangedListener(this);

        mTextView2 = view.findViewById(R.id.textview_cm_2);
        mEditText2 = view.findViewById(R.id.edittext_level_2);
        mEditText2.addTextChangedListener(this);

        mTextView3 = view.findViewById(R.id.textview_cm_3);
        mEditText3 = view.findViewById(R.id.edittext_level_3);
        mEditText3.addTextChangedListener(this);

        mTextView4 = view.findViewById(R.id.textview_cm_4);
        mEditText4 = view.findViewById(R.id.edittext_level_4);
        mEditText4.addTextChangedListener(this);

        mTextView5 = view.findViewById(R.id.textview_cm_5);
        mEditText5 = view.findViewById(R.id.edittext_level_5);
        mEditText5.addTextChangedListener(this);

        mTextView6 = view.findViewById(R.id.textview_cm_6);
        mEditText6 = view.findViewById(R.id.edittext_level_6);
        mEditText6.addTextChangedListener(this);

        // With no stored Equipment, all six heights start at 0 and mLevelNumber keeps its field
        // value (2 on a new instance). level2 then shows two empty fields.
        if (mEquipment == null) {
            // First time, set initial value (0)
            mEquipment = new Equipment();
            mEquipment.setHeight1(0f);
            mEquipment.setHeight2(0f);
            mEquipment.setHeight3(0f);
            mEquipment.setHeight4(0f);
            mEquipment.setHeight5(0f);
            mEquipment.setHeight6(0f);
        } else {
            // When returning, show stored value
            mLevelNumber = mEquipment.getHeights();
            Log.i("EquipStepFragment", "Equipment Height Level: " + mLevelNumber);
            mEditText1.setEnabled(false);
            // While the flag is up, these texts only trigger reports and are not parsed back.
            // setHeightLevel then rewrites the visible fields and hides those above the count.
            mEditText1.setText("" + mEquipment.getHeight1());
            mEditText2.setEnabled(false);
            mEditText2.setText("" + mEquipment.getHeight2());
            mEditText3.setEnabled(false);
            mEditText3.setText("" + mEquipment.getHeight3());
            mEditText4.setEnabled(false);
            mEditText4.setText("" + mEquipment.getHeight4());
            mEditText5.setEnabled(false);
            mEditText5.setText("" + mEquipment.getHeight5());
            mEditText6.setEnabled(false);
            mEditText6.setText("" + mEquipment.getHeight6());
            buttonDecrease.setEnabled(false);
            buttonIncrease.setEnabled(false);
        }
        // Builds the layout for mLevelNumber and sends one report of its own. Each setText inside
        // it also reports through afterTextChanged, without touching the heights.
        setHeightLevel();

        mIsSettingValues = false;
        return view;
    }

    public void setOnModifyEquipmentListener(OnModifyEquipmentListener onModifyEquipmentListener) {
        this.mOnModifyEquipmentListener = onModifyEquipmentListener;
    }

    @Override
    public void onClick(View view) {
        // The flag covers the whole level change, so the texts the level methods write are
        // reported without being parsed back into the Equipment.
        mIsSettingValues = true;

        switch (view.getId()) {
            case R.id.button_minus:
                // At 2, minus does nothing and sends no report, and at 6 plus does the same. Each
                // accepted step redraws and reports through setHeightLevel.
                if (mLevelNumber > 2) {
                    mLevelNumber--;
                    setHeightLevel();
                }
                break;
            case R.id.button_plus:
                if (mLevelNumber < 6) {
                    mLevelNumber++;
                    setHeightLevel();
                }
                break;
            default:
                break;
        }

        mIsSettingValues = false;
    }

    private void setHeightLevel() {
        // Values outside 1..6 skip the layout change but still update the count text and send a
        // report.
        switch (mLevelNumber) {
            case 1:
                level1();
                break;
            case 2:
                level2();
                break;
            case 3:
                level3();
                break;
            case 4:
                level4();
                break;
            case 5:
                level5();
                break;
            case 6:
                level6();
                break;
            default:
                break;
        }
        mTextViewLevel.setText("" + mLevelNumber);
        notifyEquipmentChanges();
    }

    /**
     * Level 1 differs from the others: it shows height 1 even when it is 0, and writes "0" into
     * the hidden fields instead of leaving their old text.
     */
    private void level1() {
        mImageViewEquipment.setImageResource(R.drawable.ic_step_1);

        mTextView1.setVisibility(View.VISIBLE);
        mEditText1.setVisibility(View.VISIBLE);
        mEditText1.setText("" + mEquipment.getHeight1());

        mEditText2.setText("0");
        mTextView2.setVisibility(View.GONE);
        mEditText2.setVisibility(View.GONE);

        mEditText3.setText("0");
        mTextView3.setVisibility(View.GONE);
        mEditText3.setVisibility(View.GONE);

        mEditText4.setText("0");
        mTextView4.setVisibility(View.GONE);
        mEditText4.setVisibility(View.GONE);

        mEditText5.setText("0");
        mTextView5.setVisibility(View.GONE);
        mEditText5.setVisibility(View.GONE);

        mEditText6.setText("0");
        mTextView6.setVisibility(View.GONE);
        mEditText6.setVisibility(View.GONE);


        // Set values as well
        mEquipment.setHeight2(0f);
        mEquipment.setHeight3(0f);
        mEquipment.setHeight4(0f);
        mEquipment.setHeight5(0f);
        mEquipment.setHeight6(0f);
    }

    /**
     * Heights above the count are zeroed, so shrinking the count and growing it again loses them.
     * Going from 4 to 2 and back to 4 shows fields 3 and 4 empty.
     */
    private void level2() {
        mImageViewEquipment.setImageResource(R.drawable.ic_step_2);

        mTextView1.setVisibility(View.VISIBLE);
        mEditText1.setVisibility(View.VISIBLE);
        // A height of 0 or less shows as an empty field rather than a number.
        mEditText1.setText((mEquipment.getHeight1() > 0 ? "" + mEquipment.getHeight1() : ""));

        mTextView2.setVisibility(View.VISIBLE);
        mEditText2.setVisibility(View.VISIBLE);
        mEditText2.setText((mEquipment.getHeight2() > 0 ? "" + mEquipment.getHeight2() : ""));

        // Hidden fields keep their old text, which does no harm because setValues stores 0 for any
        // field that is not visible.
        mTextView3.setVisibility(View.GONE);
        mEditText3.setVisibility(View.GONE);
        mTextView4.setVisibility(View.GONE);
        mEditText4.setVisibility(View.GONE);
        mTextView5.setVisibility(View.GONE);
        mEditText5.setVisibility(View.GONE);
        mTextView6.setVisibility(View.GONE);
        mEditText6.setVisibility(View.GONE);

        // Set values as well
        mEquipment.setHeight3(0f);
        mEquipment.setHeight4(0f);
        mEquipment.setHeight5(0f);
        mEquipment.setHeight6(0f);
    }

    private void level3() {
        mImageViewEquipment.setImageResource(R.drawable.ic_step_3);

        mTextView1.setVisibility(View.VISIBLE);
        mEditText1.setVisibility(View.VISIBLE);
        mEditText1.setText((mEquipment.getHeight1() > 0 ? "" + mEquipment.getHeight1() : ""));

        mTextView2.setVisibility(View.VISIBLE);
        mEditText2.setVisibility(View.VISIBLE);
        mEditText2.setText((mEquipment.getHeight2() > 0 ? "" + mEquipment.getHeight2() : ""));

        mTextView3.setVisibility(View.VISIBLE);
        mEditText3.setVisibility(View.VISIBLE);
        mEditText3.setText((mEquipment.getHeight3() > 0 ? "" + mEquipment.getHeight3() : ""));

        mTextView4.setVisibility(View.GONE);
        mEditText4.setVisibility(View.GONE);
        mTextView5.setVisibility(View.GONE);
        mEditText5.setVisibility(View.GONE);
        mTextView6.setVisibility(View.GONE);
        mEditText6.setVisibility(View.GONE);


        // Set values as well
        mEquipment.setHeight4(0f);
        mEquipment.setHeight5(0f);
        mEquipment.setHeight6(0f);
    }

    private void level4() {
        mImageViewEquipment.setImageResource(R.drawable.ic_step_4);

        mTextView1.setVisibility(View.VISIBLE);
        mEditText1.setVisibility(View.VISIBLE);
        mEditText1.setText((mEquipment.getHeight1() > 0 ? "" + mEquipment.getHeight1() : ""));

        mTextView2.setVisibility(View.VISIBLE);
        mEditText2.setVisibility(View.VISIBLE);
        mEditText2.setText((mEquipment.getHeight2() > 0 ? "" + mEquipment.getHeight2() : ""));

        mTextView3.setVisibility(View.VISIBLE);
        mEditText3.setVisibility(View.VISIBLE);
        mEditText3.setText((mEquipment.getHeight3() > 0 ? "" + mEquipment.getHeight3() : ""));

        mTextView4.setVisibility(View.VISIBLE);
        mEditText4.setVisibility(View.VISIBLE);
        mEditText4.setText((mEquipment.getHeight4() > 0 ? "" + mEquipment.getHeight4() : ""));

        mTextView5.setVisibility(View.GONE);
        mEditText5.setVisibility(View.GONE);
        mTextView6.setVisibility(View.GONE);
        mEditText6.setVisibility(View.GONE);

        // Set values as well
        mEquipment.setHeight5(0f);
        mEquipment.setHeight6(0f);
    }

    private void level5() {
        mImageViewEquipment.setImageResource(R.drawable.ic_step_5);

        mTextView1.setVisibility(View.VISIBLE);
        mEditText1.setVisibility(View.VISIBLE);
        mEditText1.setText((mEquipment.getHeight1() > 0 ? "" + mEquipment.getHeight1() : ""));

        mTextView2.setVisibility(View.VISIBLE);
        mEditText2.setVisibility(View.VISIBLE);
        mEditText2.setText((mEquipment.getHeight2() > 0 ? "" + mEquipment.getHeight2() : ""));

        mTextView3.setVisibility(View.VISIBLE);
        mEditText3.setVisibility(View.VISIBLE);
        mEditText3.setText((mEquipment.getHeight3() > 0 ? "" + mEquipment.getHeight3() : ""));

        mTextView4.setVisibility(View.VISIBLE);
        mEditText4.setVisibility(View.VISIBLE);
        mEditText4.setText((mEquipment.getHeight4() > 0 ? "" + mEquipment.getHeight4() : ""));

        mTextView5.setVisibility(View.VISIBLE);
        mEditText5.setVisibility(View.VISIBLE);
        mEditText5.setText((mEquipment.getHeight5() > 0 ? "" + mEquipment.getHeight5() : ""));

        mTextView6.setVisibility(View.GONE);
        mEditText6.setVisibility(View.GONE);

        // Set values as well
        mEquipment.setHeight6(0f);
    }

    /**
     * Nothing is zeroed at 6, since every field is visible.
     */
    private void level6() {
        mImageViewEquipment.setImageResource(R.drawable.ic_step_6);

        mTextView1.setVisibility(View.VISIBLE);
        mEditText1.setVisibility(View.VISIBLE);
        mEditText1.setText((mEquipment.getHeight1() > 0 ? "" + mEquipment.getHeight1() : ""));

        mTextView2.setVisibility(View.VISIBLE);
        mEditText2.setVisibility(View.VISIBLE);
        mEditText2.setText((mEquipment.getHeight2() > 0 ? "" + mEquipment.getHeight2() : ""));

        mTextView3.setVisibility(View.VISIBLE);
        mEditText3.setVisibility(View.VISIBLE);
        mEditText3.setText((mEquipment.getHeight3() > 0 ? "" + mEquipment.getHeight3() : ""));

        mTextView4.setVisibility(View.VISIBLE);
        mEditText4.setVisibility(View.VISIBLE);
        mEditText4.setText((mEquipment.getHeight4() > 0 ? "" + mEquipment.getHeight4() : ""));

        mTextView5.setVisibility(View.VISIBLE);
        mEditText5.setVisibility(View.VISIBLE);
        mEditText5.setText((mEquipment.getHeight5() > 0 ? "" + mEquipment.getHeight5() : ""));

        mTextView6.setVisibility(View.VISIBLE);
        mEditText6.setVisibility(View.VISIBLE);
        mEditText6.setText((mEquipment.getHeight6() > 0 ? "" + mEquipment.getHeight6() : ""));
    }

    /**
     * Takes effect on screen only if called before onCreateView. After that it only changes which
     * object setValues writes into and which one is reported.
     */
    public void setEquipment(Equipment equipment) {
        this.mEquipment = equipment;
    }


    /**
     * Left empty because only the final text matters; TextWatcher requires all three methods.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Change the equipment when text values are changed.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        // All six fields share this callback, so each keystroke re-reads every field, not just the
        // edited one. The report goes out even when the flag skips setValues: level3 sets three
        // texts and so sends three reports before setHeightLevel sends its own.
        if (!mIsSettingValues) {
            setValues();
        }
        notifyEquipmentChanges();
    }

    /**
     * A hidden or empty field stores 0, so hidden levels never keep a height. So does a visible
     * field whose text is not a number, such as a lone "." or "-".
     */
    private void setValues() {
        // Suppose the count is 3 and the fields read "12", "", "30". Heights 1 and 3 come from
        // Tools.parseNumber, height 2 becomes 0 because its field is empty, and heights 4 to 6
        // become 0 because their fields are hidden.
        float height;
        String strHeight;

        // Set values. 0 will be inserted if no value is entered.
        strHeight = mEditText1.getText().toString();
        if (mEditText1.getVisibility() == View.VISIBLE && !strHeight.isEmpty()) {
            height = Tools.parseNumber(strHeight);
            mEquipment.setHeight1(height);
        } else {
            mEquipment.setHeight1(0f);
        }
        strHeight = mEditText2.getText().toString();
        if (mEditText2.getVisibility() == View.VISIBLE && !strHeight.isEmpty()) {
            height = Tools.parseNumber(strHeight);
            mEquipment.setHeight2(height);
        } else {
            mEquipment.setHeight2(0f);
        }
        strHeight = mEditText3.getText().toString();
        if (mEditText3.getVisibility() == View.VISIBLE && !strHeight.isEmpty()) {
            height = Tools.parseNumber(strHeight);
            mEquipment.setHeight3(height);
        } else {
            mEquipment.setHeight3(0f);
        }
        strHeight = mEditText4.getText().toString();
        if (mEditText4.getVisibility() == View.VISIBLE && !strHeight.isEmpty()) {
            height = Tools.parseNumber(strHeight);
            mEquipment.setHeight4(height);
        } else {
            mEquipment.setHeight4(0f);
        }
        strHeight = mEditText5.getText().toString();
        if (mEditText5.getVisibility() == View.VISIBLE && !strHeight.isEmpty()) {
            height = Tools.parseNumber(strHeight);
            mEquipment.setHeight5(height);
        } else {
            mEquipment.setHeight5(0f);
        }
        strHeight = mEditText6.getText().toString();
        if (mEditText6.getVisibility() == View.VISIBLE && !strHeight.isEmpty()) {
            height = Tools.parseNumber(strHeight);
            mEquipment.setHeight6(height);
        } else {
            mEquipment.setHeight6(0f);
        }
    }

    /**
     * Notify any changes in Equipment to the listener.
     */
    private void notifyEquipmentChanges() {
        if (mOnModifyEquipmentListener != null && mEquipment != null) {
            // The count is written into the Equipment only here, and only when a listener is set,
            // so with no listener this class never updates getHeights.
            mEquipment.setHeights(mLevelNumber);
            mOnModifyEquipmentListener.onModify(mEquipment);
        }
    }
}
