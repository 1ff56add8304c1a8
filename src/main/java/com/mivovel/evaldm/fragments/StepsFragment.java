/*
 * Shows and edits the kind and level heights of one piece of equipment inside EquipmentActivity,
 * starting from an Equipment decoded from the JSON given to newInstance. onCreateView wires the
 * views, copies the stored heights into six float fields, then renders the layout for the current
 * kind. The kind buttons and the plus and minus buttons change the kind or the level count and
 * then render again. Each of the six level inputs reports edits to afterTextChanged, which reads
 * the text back into the height fields, but only while mStepRenderingDone is true, so text written
 * by the rendering code is not taken as user input. The activity reads the results through
 * getEquipmentName and getLevels.
 */
package com.mivovel.evaldm.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.utils.Tools;
import com.mivovel.evaldm.pages.EquipmentActivity;
import com.google.gson.Gson;

/**
 * Steps fragment for equipment
 */
public class StepsFragment extends Fragment implements TextWatcher, View.OnClickListener {

    // Equipment kind
    private String mKind;

    // Level Heights
    private int mHeightLevel = 1;
    /**
     * Stored height per level, where level N belongs to input N; 0 means no value, and the show
     * code draws it as an empty field. They start from the Equipment and are then updated from the
     * inputs by rememberLevelValues. Switching kind leaves these values alone, but removing a
     * level with the minus button sets its height to 0.
     */
    private float mHeight1 = 0;
    private float mHeight2 = 0;
    private float mHeight3 = 0;
    private float mHeight4 = 0;
    private float mHeight5 = 0;
    private float mHeight6 = 0;

    // Check if the app is on edit mode (evaluating equipment)
    private boolean mIsEditMode = false;

    // flag to detect if step rendering has been done or not
    private boolean mStepRenderingDone = false;

    // Reference views
    private ImageView mImageViewSteps;

    /**
     * Change the level count; they are visible only for the step kind, and in edit mode they are
     * disabled once an evaluation exists.
     */
    private Button mButtonMinus;
    private Button mButtonPlus;

    /**
     * Count label and header above the height inputs; initStepsEquipment sets their texts for each
     * kind.
     */
    private TextView mTextViewNumLevels;
    private TextView mTextViewHeaderLevels;

    /**
     * Filled from the model's name; getEquipmentName reads it back as typed.
     */
    private EditText mEditTextEquipName;
    /**
     * All six level inputs share this fragment as their TextWatcher.
     */
    private EditText mEditTextLevel1;
    private EditText mEditTextLevel2;
    private EditText mEditTextLevel3;
    private EditText mEditTextLevel4;
    private EditText mEditTextLevel5;
    private EditText mEditTextLevel6;

    /**
     * Unit labels, shown and hidden together with the matching level input.
     */
    private TextView mCm1;
    private TextView mCm2;
    private TextView mCm3;
    private TextView mCm4;
    private TextView mCm5;
    private TextView mCm6;

    /**
     * Kind choice: stair and step map to one kind each, and the third button stands for both
     * step_i and step_tdm when a stored kind is loaded.
     */
    private RadioButton mButtonStair;
    private RadioButton mButtonStep;
    private RadioButton mButtonStepDM;

    /**
     * Holds every level input and unit label; it is hidden as a whole for step_i and step_tdm.
     */
    private RelativeLayout mRelativeHeightLevels;

    /**
     * Decoded from the arguments in onCreateView; the kind buttons write the chosen kind back into
     * it, and initStepsEquipment and setInitialStepButton switch on its kind, not on mKind.
     */
    private Equipment mEquipment;

    /**
     * Cast in onCreateView, so the fragment must be hosted by an EquipmentActivity or the cast
     * throws.
     */
    private EquipmentActivity mActivity;

    /**
     * Static method to create new fragment.
     */
    public static StepsFragment newInstance(String equipment, boolean isEditMode) {

        // The equipment travels as a JSON string in the arguments bundle and is decoded again in
        // onCreateView each time the view is created.
        StepsFragment fragment = new StepsFragment();
        Bundle args = new Bundle();

        // These keys must match the ones read back in onCreateView.
        args.putString("equipment_data", equipment);
        args.putBoolean("editMode", isEditMode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The call order below matters: mEquipment and mIsEditMode must be set before initViews, which
     * fills the name and locks controls from them. initHeights must set mKind and mHeightLevel
     * before initStepsEquipment, because setLevelToOne reads mKind and setLevels reads
     * mHeightLevel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_equip_steps, container, false);

        mActivity = (EquipmentActivity) getActivity();

        // Get base data from the fragment arguments
        Gson gson = new Gson();
        String equipmentModel = getArguments().getString("equipment_data");
        // initHeights calls getKind on this model with no null check, so the arguments must hold
        // an equipment JSON.
        mEquipment = gson.fromJson(equipmentModel, Equipment.class);
        mIsEditMode = getArguments().getBoolean("editMode");

        // Initialize the views
        initViews(view);

        // get saved values of equipment
        initHeights();

        // Initialize equipment view
        initStepsEquipment();

        //set initial step button check
        setInitialStepButton();

        // Runs after rendering, so it does not change what was drawn. It sets the kind that
        // hideLevelInput, setLevelToOne and rememberLevelValues use until a kind button is
        // pressed: "stair" for new equipment, the stored kind in edit mode.
        if(!mIsEditMode)
            mKind = "stair";
        else
            mKind = mEquipment.getKind();

        return view;
    }

    /**
     * One handler for all five buttons, told apart by view id; plus and minus keep mHeightLevel
     * within 1 to 6.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()) {

            case R.id.button_minus:
                // Removes the top level. With 3 levels, input 3 is hidden and cleared, the picture
                // becomes ic_step_2, mHeight3 becomes 0 and the count drops to 2. Clearing the
                // text also fires afterTextChanged, which for the step kind reads all six inputs
                // again before resetHeight runs.
                if (mHeightLevel > 1) {
                    hideLevelInput(mHeightLevel);
                    resetHeight(mHeightLevel);
                    mHeightLevel = mHeightLevel - 1;
                } else {
                    // At 1 level the count stays put.
                    mHeightLevel = 1;
                }
                Log.i("StepsFragment", "height: " + mHeightLevel);

                break;

            case R.id.button_stair:
            case R.id.button_step:
            case R.id.button_step_dm:
                // The chosen kind is rendered as a stored one of that kind would be.
                mEquipment.setKind(v.getId() == R.id.button_stair ? "stair"
                        : v.getId() == R.id.button_step ? "step" : "step_i");
                mKind = mEquipment.getKind();
                // Cleared so that text written during the new render does not trigger
                // rememberLevelValues and overwrite heights of inputs not yet refilled. Without
                // this, refilling input 1 in setLevels would read input 2, still empty from the
                // stair layout, and set mHeight2 to 0 before input 2 is shown. setLevelToOne and
                // setLevels set the flag again; the step_i branch leaves it false.
                mStepRenderingDone = false;
                initStepsEquipment();
                break;

            case R.id.button_plus:
                // With 2 levels, plus makes 3 and shows input 3 with mHeight3, or an empty field
                // if that is 0, plus the picture ic_step_3; at 6 nothing changes.
                if (mHeightLevel < 6) {
                    mHeightLevel = mHeightLevel + 1;
                    showLevelInput(mHeightLevel);
                } else {
                    mHeightLevel = 6;
                }
                Log.i("StepsFragment", "height: " + mHeightLevel);
                break;

            default:
                break;
        }

    }

    /**
     * Initialize the locally saved values of the equipment
     */
    private void initHeights() {

        // Copies the model's stored kind and heights into the fields. A stored level count of 0 or
        // less becomes 1, and for the step kind initStepsEquipment later raises a count below 2 to
        // 2.
        mKind = mEquipment.getKind();
        mHeight1 = mEquipment.getHeight1();
        mHeight2 = mEquipment.getHeight2();
        mHeight3 = mEquipment.getHeight3();
        mHeight4 = mEquipment.getHeight4();
        mHeight5 = mEquipment.getHeight5();
        mHeight6 = mEquipment.getHeight6();

        if (mEquipment.getHeights() > 0)
            mHeightLevel = mEquipment.getHeights();
        else
            mHeightLevel = 1;
    }

    /**
     * Initialize the fragment views
     */
    private void initViews(View view) {

        // Looks up every view and registers this fragment as the text watcher of all six level
        // inputs and as the click listener of all five buttons. Then it fills the name and applies
        // the edit-mode locks.
        mButtonMinus = view.findViewById(R.id.button_minus);
        mButtonPlus = view.findViewById(R.id.button_plus);

        mTextViewNumLevels = view.findViewById(R.id.textview_num_levels);
        mTextViewHeaderLevels = view.findViewById(R.id.textview_level_height);
        mImageViewSteps = view.findViewById(R.id.imageview_equipment);
        mRelativeHeightLevels = view.findViewById(R.id.relative_height_levels);

        // Level inputs and unit labels are searched only inside the height container, so they must
        // be placed in it in the layout.
        mEditTextLevel1 = mRelativeHeightLevels.findViewById(R.id.edittext_level_1);
        mEditTextLevel2 = mRelativeHeightLevels.findViewById(R.id.edittext_level_2);
        mEditTextLevel3 = mRelativeHeightLevels.findViewById(R.id.edittext_level_3);
        mEditTextLevel4 = mRelativeHeightLevels.findViewById(R.id.edittext_level_4);
        mEditTextLevel5 = mRelativeHeightLevels.findViewById(R.id.edittext_level_5);
        mEditTextLevel6 = mRelativeHeightLevels.findViewById(R.id.edittext_level_6);

        mEditTextLevel1.addTextChangedListener(this);
        mEditTextLevel2.addTextChangedListener(this);
        mEditTextLevel3.addTextChangedListener(this);
        mEditTextLevel4.addTextChangedListener(this);
        mEditTextLevel5.addTextChangedListener(this);
        mEditTextLevel6.addTextChangedListener(this);

        mCm1 = mRelativeHeightLevels.findViewById(R.id.textview_cm_1);
        mCm2 = mRelativeHeightLevels.findViewById(R.id.textview_cm_2);
        mCm3 = mRelativeHeightLevels.findViewById(R.id.textview_cm_3);
        mCm4 = mRelativeHeightLevels.findViewById(R.id.textview_cm_4);
        mCm5 = mRelativeHeightLevels.findViewById(R.id.textview_cm_5);
        mCm6 = mRelativeHeightLevels.findViewById(R.id.textview_cm_6);

        mButtonStair = view.findViewById(R.id.button_stair);
        mButtonStep = view.findViewById(R.id.button_step);
        mButtonStepDM = view.findViewById(R.id.button_step_dm);
        ((View) mButtonStair.getParent()).setVisibility(View.VISIBLE);
        mButtonStair.setOnClickListener(this);
        mButtonStep.setOnClickListener(this);
        mButtonStepDM.setOnClickListener(this);
        mButtonPlus.setOnClickListener(this);
        mButtonMinus.setOnClickListener(this);

        // Application-wide instance, used below to look up an existing evaluation in the database.
        final EvalDMApplication application = EvalDMApplication.getInstance();

        mEditTextEquipName = view.findViewById(R.id.edittext_equipment_name);

        // Check if equipment data not null
        if (mEquipment != null) {
            mEditTextEquipName.setText(mEquipment.getName());

            // If on edit mode, disable the kind buttons
            // Level inputs are disabled too once the equipment has an evaluation
            Log.i("StepsFragment", "is on edit mode: " + mIsEditMode);
            // In edit mode the kind buttons are disabled. If the database already holds an
            // evaluation for this equipment id, the level count and all six heights are locked
            // too, which leaves the name as the only editable field here.
            if (mIsEditMode) {
                mButtonStair.setEnabled(false);
                mButtonStep.setEnabled(false);
                mButtonStepDM.setEnabled(false);

                if (application.getDatabaseHelper().getEquipmentEvaluation(mEquipment.getEquipmentId()) != null) {
                    mButtonMinus.setEnabled(false);
                    mButtonPlus.setEnabled(false);
                    mEditTextLevel1.setEnabled(false);
                    mEditTextLevel2.setEnabled(false);
                    mEditTextLevel3.setEnabled(false);
                    mEditTextLevel4.setEnabled(false);
                    mEditTextLevel5.setEnabled(false);
                    mEditTextLevel6.setEnabled(false);
                }
            }
        }
    }

    /**
     * Set the initial check to the current equipment kind
     */
    private void setInitialStepButton() {

        // Checks the radio button that matches the stored kind. "stair", "stairs" and any unknown
        // kind check stair; "step_i" and "step_tdm" both check the third button; with no model,
        // stair is checked. It reads mEquipment, so it follows the stored kind even when mKind is
        // later set to "stair".
        if (mEquipment != null) {

            switch (mEquipment.getKind()) {
                case "stair":
                    mButtonStair.setChecked(true);
                    break;
                case "step":
                    mButtonStep.setChecked(true);
                    break;
                case "step_i":
                    mButtonStepDM.setChecked(true);
                    break;
                case "step_tdm":
                    mButtonStepDM.setChecked(true);
                    break;
                case "stairs":
                    mButtonStair.setChecked(true);
                    break;
                default:
                    mButtonStair.setChecked(true);
                    break;
            }

        } else {
            mButtonStair.setChecked(true);
        }

    }

    /**
     * Initialize the equipment data
     */
    private void initStepsEquipment() {

        // Check if equipment data not null
        if (mEquipment != null) {

            // Renders the layout for the kind held by mEquipment. "stair", "stairs" and any
            // unknown kind show one height input with plus and minus hidden; "step" shows plus and
            // minus and at least two inputs; "step_i" and "step_tdm" hide the whole height area.
            // In every branch the selected kind button gets white text and the other two get the
            // primary color.
            switch (mEquipment.getKind()) {

                case "stair":

                    mTextViewHeaderLevels.setVisibility(View.VISIBLE);
                    mRelativeHeightLevels.setVisibility(View.VISIBLE);
                    mButtonPlus.setVisibility(View.GONE);
                    mButtonMinus.setVisibility(View.GONE);
                    mEditTextLevel1.setVisibility(View.VISIBLE);
                    mCm1.setVisibility(View.VISIBLE);
                    mTextViewNumLevels.setText(getString(R.string.details_stair_label));
                    mTextViewHeaderLevels.setText(getString(R.string.details_stair_height));

                    // Hides inputs 2 to 6 and sets the count to 1.
                    setLevelToOne();

                    // set numbers and buttons
                    mButtonStair.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                    mButtonStep.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonStepDM.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));

                    break;

                case "stairs":

                    mTextViewHeaderLevels.setVisibility(View.VISIBLE);
                    mRelativeHeightLevels.setVisibility(View.VISIBLE);
                    mButtonPlus.setVisibility(View.GONE);
                    mButtonMinus.setVisibility(View.GONE);
                    mEditTextLevel1.setVisibility(View.VISIBLE);
                    mCm1.setVisibility(View.VISIBLE);
                    mTextViewNumLevels.setText(getString(R.string.details_stair_label));
                    mTextViewHeaderLevels.setText(getString(R.string.details_stair_height));

                    setLevelToOne();

                    // set numbers and buttons
                    mButtonStair.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                    mButtonStep.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonStepDM.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));

                    break;

                case "step":

                    mTextViewHeaderLevels.setVisibility(View.VISIBLE);
                    mRelativeHeightLevels.setVisibility(View.VISIBLE);
                    mButtonPlus.setVisibility(View.VISIBLE);
                    mButtonMinus.setVisibility(View.VISIBLE);
                    mEditTextLevel1.setVisibility(View.VISIBLE);
                    mCm1.setVisibility(View.VISIBLE);
                    mEditTextLevel2.setVisibility(View.VISIBLE);
                    mCm2.setVisibility(View.VISIBLE);
                    mTextViewNumLevels.setText(getString(R.string.details_step_label));
                    mTextViewHeaderLevels.setText(getString(R.string.details_levels_height));

                    if (mHeightLevel < 2) {         // Set the minimum number of levels on step
                        mHeightLevel = 2;
                    }

                    // Shows inputs 1 to mHeightLevel; each call sets its own picture, so the last
                    // one wins, and with 3 levels the picture ends as ic_step_3. Going from a
                    // 4-level step to stair and back shows only 2 inputs, because setLevelToOne
                    // set the count to 1. mHeight3 and mHeight4 stay held until the next text
                    // change, when their cleared inputs are read as 0.
                    setLevels();

                    // set numbers and buttons
                    mButtonStair.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonStep.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                    mButtonStepDM.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));

                    break;
                case "step_i":

                    // Neither setLevelToOne nor setLevels runs here, so mHeightLevel keeps its
                    // previous value and mStepRenderingDone is not set.
                    mTextViewHeaderLevels.setVisibility(View.GONE);
                    mRelativeHeightLevels.setVisibility(View.GONE);
                    mButtonPlus.setVisibility(View.GONE);
                    mButtonMinus.setVisibility(View.GONE);
                    mEditTextLevel1.setVisibility(View.GONE);
                    mCm1.setVisibility(View.GONE);
                    mImageViewSteps.setImageResource(R.drawable.ic_step_i);
                    mTextViewNumLevels.setText(getString(R.string.details_step_dm_level));

                    // set numbers and buttons
                    mButtonStair.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonStep.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonStepDM.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

                    break;
                // step_tdm renders exactly as step_i.
                case "step_tdm":

                    mTextViewHeaderLevels.setVisibility(View.GONE);
                    mRelativeHeightLevels.setVisibility(View.GONE);
                    mButtonPlus.setVisibility(View.GONE);
                    mButtonMinus.setVisibility(View.GONE);
                    mEditTextLevel1.setVisibility(View.GONE);
                    mCm1.setVisibility(View.GONE);
                    mImageViewSteps.setImageResource(R.drawable.ic_step_i);
                    mTextViewNumLevels.setText(getString(R.string.details_step_dm_level));

                    // set numbers and buttons
                    mButtonStair.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonStep.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonStepDM.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

                    break;

                // Any other kind renders as stair.
                default:

                    mTextViewHeaderLevels.setVisibility(View.VISIBLE);
                    mRelativeHeightLevels.setVisibility(View.VISIBLE);
                    mButtonPlus.setVisibility(View.GONE);
                    mButtonMinus.setVisibility(View.GONE);
                    mEditTextLevel1.setVisibility(View.VISIBLE);
                    mCm1.setVisibility(View.VISIBLE);
                    mTextViewNumLevels.setText(getString(R.string.details_stair_label));
                    mTextViewHeaderLevels.setText(getString(R.string.details_stair_height));

                    setLevelToOne();

                    // set numbers and buttons
                    mButtonStair.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                    mButtonStep.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                    mButtonStepDM.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
                    break;
            }

        } else {

            // set numbers and buttons
            mButtonStair.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));
            mButtonStep.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
            mButtonStepDM.setTextColor(ContextCompat.getColor(getActivity(), R.color.primary));
        }
    }

    /**
     * Show the input for specific level for step
     * @param level level
     */
    private void showLevelInput(int level) {

        // Shows the input and unit label for one level, writes its stored height as text and sets
        // the picture to that many steps. For example "" + 12.5f gives "12.5", and 0 gives an
        // empty field. Levels outside 1 to 6 do nothing. Writing the text fires afterTextChanged,
        // so when mStepRenderingDone is true the other inputs are read again as well.
        switch(level) {

            case 1:     // level 1
                mEditTextLevel1.setVisibility(View.VISIBLE);
                mCm1.setVisibility(View.VISIBLE);

                if (mHeight1 != 0)
                    mEditTextLevel1.setText("" + mHeight1);
                else
                    mEditTextLevel1.setText("");

                mImageViewSteps.setImageResource(R.drawable.ic_step_1);

                break;

            case 2:     // level 2
                mEditTextLevel2.setVisibility(View.VISIBLE);
                mCm2.setVisibility(View.VISIBLE);

                if (mHeight2 != 0)
                    mEditTextLevel2.setText("" + mHeight2);
                else
                    mEditTextLevel2.setText("");

                mImageViewSteps.setImageResource(R.drawable.ic_step_2);
                break;

            case 3:     // level 3
                mEditTextLevel3.setVisibility(View.VISIBLE);
                mCm3.setVisibility(View.VISIBLE);

                if (mHeight3 != 0)
                    mEditTextLevel3.setText("" + mHeight3);
                else
                    mEditTextLevel3.setText("");

                mImageViewSteps.setImageResource(R.drawable.ic_step_3);
                break;

            case 4:     // level 4
                mEditTextLevel4.setVisibility(View.VISIBLE);
                mCm4.setVisibility(View.VISIBLE);

                if (mHeight4 != 0)
                    mEditTextLevel4.setText("" + mHeight4);
                else
                    mEditTextLevel4.setText("");

                mImageViewSteps.setImageResource(R.drawable.ic_step_4);
                break;

            case 5:     // level 5
                mEditTextLevel5.setVisibility(View.VISIBLE);
                mCm5.setVisibility(View.VISIBLE);

                if (mHeight5 != 0)
                    mEditTextLevel5.setText("" + mHeight5);
                else
                    mEditTextLevel5.setText("");

                mImageViewSteps.setImageResource(R.drawable.ic_step_5);
                break;

            case 6:     // level 6
                mEditTextLevel6.setVisibility(View.VISIBLE);
                mCm6.setVisibility(View.VISIBLE);

                if (mHeight6 != 0)
                    mEditTextLevel6.setText("" + mHeight6);
                else
                    mEditTextLevel6.setText("");

                mImageViewSteps.setImageResource(R.drawable.ic_step_6);
                break;
        }
    }

    /**
     * Hide the input for specific level for step
     * @param level level
     */
    private void hideLevelInput(int level) {

        // Hides the input and unit label for one level and clears its text. For levels 2 to 6 the
        // picture drops to one step fewer, so hiding level 4 shows ic_step_3. Stored heights are
        // not changed here; the caller decides whether to reset them.
        switch(level) {

            case 1:
                mEditTextLevel1.setVisibility(View.GONE);
                mCm1.setVisibility(View.GONE);

                // Level 1 is cleared only for the stair kinds; for any other kind its text is
                // written again from mHeight1.
                if (mKind.equalsIgnoreCase("stair") ||
                        mKind.equalsIgnoreCase("stairs") )
                    mEditTextLevel1.setText("");
                else
                    mEditTextLevel1.setText("" + mHeight1);
                break;

            case 2:
                mEditTextLevel2.setVisibility(View.GONE);
                mCm2.setVisibility(View.GONE);
                mImageViewSteps.setImageResource(R.drawable.ic_step_1);
                mEditTextLevel2.setText("");
                break;

            case 3:
                mEditTextLevel3.setVisibility(View.GONE);
                mCm3.setVisibility(View.GONE);
                mImageViewSteps.setImageResource(R.drawable.ic_step_2);
                mEditTextLevel3.setText("");
                break;

            case 4:
                mEditTextLevel4.setVisibility(View.GONE);
                mCm4.setVisibility(View.GONE);
                mImageViewSteps.setImageResource(R.drawable.ic_step_3);
                mEditTextLevel4.setText("");
                break;

            case 5:
                mEditTextLevel5.setVisibility(View.GONE);
                mCm5.setVisibility(View.GONE);
                mImageViewSteps.setImageResource(R.drawable.ic_step_4);
                mEditTextLevel5.setText("");
                break;

            case 6:
                mEditTextLevel6.setVisibility(View.GONE);
                mCm6.setVisibility(View.GONE);
                mImageViewSteps.setImageResource(R.drawable.ic_step_5);
                mEditTextLevel6.setText("");
                break;
        }
    }

    /**
     * reset height of the level
     * @param level level
     */
    private void resetHeight(int level) {

        // Sets the stored height of one level to 0, which showLevelInput later draws as an empty
        // field; values outside 1 to 6 do nothing.
        switch(level) {

            case 1:
                mHeight1 = 0;
                break;

            case 2:
                mHeight2 = 0;
                break;

            case 3:
                mHeight3 = 0;
                break;

            case 4:
                mHeight4 = 0;
                break;

            case 5:
                mHeight5 = 0;
                break;

            case 6:
                mHeight6 = 0;
                break;
        }

    }

    /**
     * Set the level to one for stair
     */
    private void setLevelToOne() {

        // Collapses to the single-input stair layout by hiding inputs 6 down to 2; their pictures
        // step down to ic_step_1 before ic_stair replaces it below.
        for (int cnt = 6; cnt > 1; cnt--) {
            hideLevelInput(cnt);
        }

        // Input 1 keeps mHeight1 only while mKind is a stair kind. On the first render mKind is
        // the stored kind from initHeights; after a kind button press it is the kind just chosen.
        if (mKind.equalsIgnoreCase("stair") ||
                mKind.equalsIgnoreCase("stairs") )
            mEditTextLevel1.setText("" + mHeight1);
        else
            mEditTextLevel1.setText("");

        mImageViewSteps.setImageResource(R.drawable.ic_stair);
        mHeightLevel = 1;

        // flag that step rendering is done
        mStepRenderingDone = true;
    }

    /**
     * Show all the levels
     */
    private void setLevels() {

        // A count of 0 still shows level 1.
        if (mHeightLevel != 0) {
            for (int cnt = 1; cnt <= mHeightLevel; cnt++) {
                showLevelInput(cnt);
            }
        } else {
            showLevelInput(1);
        }

        // flag that step rendering is done
        mStepRenderingDone = true;
    }

    /**
     * Insert level height values to local variables
     */
    private void rememberLevelValues() {

        // Only the step kind, in any letter case, uses six heights, so only then are all six
        // inputs read. Every other kind reads input 1 alone and leaves mHeight2 to mHeight6 as
        // they are. Inputs hidden by hideLevelInput hold empty text and so read as 0.
        if (mKind.equalsIgnoreCase("step")) {

            // Empty text, or text that is not a number such as a lone "." or "-", reads as 0.
            if (!mEditTextLevel1.getText().toString().isEmpty()) {

                mHeight1 = Tools.parseNumber(mEditTextLevel1.getText().toString());
            } else {

                mHeight1 = 0;
            }

            if (!mEditTextLevel2.getText().toString().isEmpty()) {

                mHeight2 = Tools.parseNumber(mEditTextLevel2.getText().toString());
            } else {

                mHeight2 = 0;
            }

            if (!mEditTextLevel3.getText().toString().isEmpty()) {

                mHeight3 = Tools.parseNumber(mEditTextLevel3.getText().toString());
            } else {

                mHeight3 = 0;
            }

            if (!mEditTextLevel4.getText().toString().isEmpty()) {

                mHeight4 = Tools.parseNumber(mEditTextLevel4.getText().toString());
            } else {

                mHeight4 = 0;
            }

            if (!mEditTextLevel5.getText().toString().isEmpty()) {

                mHeight5 = Tools.parseNumber(mEditTextLevel5.getText().toString());
            } else {

                mHeight5 = 0;
            }

            if (!mEditTextLevel6.getText().toString().isEmpty()) {

                mHeight6 = Tools.parseNumber(mEditTextLevel6.getText().toString());
            } else {

                mHeight6 = 0;
            }

        } else {

            if (!mEditTextLevel1.getText().toString().isEmpty()) {

                mHeight1 = Tools.parseNumber(mEditTextLevel1.getText().toString());
            } else {

                mHeight1 = 0;
            }
        }

    }

    /**
     * Get the equipment name
     * @return equipment name
     */
    public String getEquipmentName() {

        // Returns the name as currently typed, not the name stored in the model.
        return mEditTextEquipName.getText().toString();
    }

    /**
     * get the levels
     *
     * @return levels
     */
    public int getLevels() {

        // After rendering this is 1 for the stair kinds and at least 2 for step; step_i and
        // step_tdm keep the earlier count.
        return mHeightLevel;
    }

    /**
     * This method and onTextChanged are empty; only afterTextChanged acts on edits.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Shared by all six level inputs, so it ignores which text changed and reads every input that
     * applies to the current kind. It is skipped while mStepRenderingDone is false during a kind
     * switch, so text set by rendering is not taken as user input.
     */
    @Override
    public void afterTextChanged(Editable s){

        if (mStepRenderingDone) {
            rememberLevelValues();
        }

    }

}
