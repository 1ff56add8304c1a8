/*
 * Creates a new patient record or edits an existing one passed in as JSON. The user enters names,
 * email, birth date, weight, gender and a body-type category with a 0–4 fitness level, and the
 * category and level together form the estimation method string, such as "normal 2". Saving
 * validates the form, checks the local database for duplicate emails, then sends the patient to
 * EvalDMAppAPI, which reports back through onSuccess or onFail. A success stores the server's copy
 * locally, an authentication failure triggers a token refresh and retry, and other failures store
 * the patient locally with a pending sync state. Each finished save returns the patient as JSON,
 * with any "position" extra, and closes the activity.
 */
package com.mivovel.evaldm.pages;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.fragments.DatePickerFragment;
import com.mivovel.evaldm.fragments.OkCancelDialogFragment;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.utils.EvalDMAppAPI;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.JSONParser;
import com.mivovel.evaldm.utils.Tools;
import com.android.volley.AuthFailureError;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, focus changes, text changes and API callbacks, so each
 * handler switches on the view id or the response contents to tell the sources apart.
 */
public class PatientCreateActivity extends AppCompatActivity implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener, OnAPIListener {

    private static final String TAG = "PatientCreateActivity";

    private EditText mEditTextFirstName;
    private EditText mEditTextLastName;
    private EditText mEditTextEmail;
    private EditText mEditTextDateOfBirth;
    private EditText mEditTextWeight;
    private TextView mTextViewFitnessQuestion;
    private TextView mTextViewFitness;
    private RadioButton mButtonMale;
    private RadioButton mButtonFemale;
    private RadioButton mButtonSedentary;
    private RadioButton mButtonNormal;
    private RadioButton mButtonSporty;
    private SeekBar mSeekBarFitness;

    /**
     * Date shown when the picker opens. mMonth is 1-based, because setDate adds one to
     * Calendar.MONTH and updateDate stores the month it receives unchanged.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * Updated by afterTextChanged as the user types, and read by onFocusChange to decide whether
     * to warn when the field loses focus.
     */
    private boolean mIsEmailValid = false;
    private boolean mIsWeightValid = false;
    /**
     * Set when a save is sent and cleared by an error response or by the duplicate-email warning.
     * While it is set, the save button does not start another upload.
     */
    private boolean mIsUploading = false;
    /**
     * Set from the "editDetails" extra. It chooses between the update and add paths when saving,
     * retrying and storing locally.
     */
    private boolean mIsPatientEdit = false;
    /**
     * Once the duplicate-email popup has been shown, the next save with a duplicated email goes
     * ahead. The flag is never reset here, so one warning covers the rest of the activity's life.
     */
    private boolean mHasBeenWarned = false;

    /**
     * Current body-type category ("sedentary", "normal" or "sporty"). It is set only by
     * initFitness and read by setAverageFitness and by the save step.
     */
    private String mFitness;
    private Patient mPatient;
    /**
     * Birth date text as built by setDate or updateDate, or empty when none is chosen.
     * setPatientNewValues rejects the form while it is empty.
     */
    private String mSelectedBirthDate;
    /**
     * Last seek bar level, from 0 to 4. On save it is combined with mFitness into the estimation
     * method.
     */
    private int mFitnessLevel;
    private EvalDMApplication mApplication;
    /**
     * Counts token refreshes started by authentication failures. It starts at zero and is never
     * reset, so at most three refreshes happen per activity instance.
     */
    private int mCountReAuthentication;
    private ProgressDialog mProgressDialog;
    private EvalDMDatabaseHelper mDbHelper;

    /**
     * Builds the form from the intent. In edit mode the "patient" extra is parsed with Gson and
     * shown; otherwise a fresh patient defaults to male with estimation method "normal 2". Order
     * matters: initFitness must set mFitness before setAverageFitness switches on it. Setting the
     * seek bar progress afterwards fires the change listener, which repeats setAverageFitness if
     * the value changed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_create);

        mApplication = EvalDMApplication.getInstance();
        mDbHelper = mApplication.getDatabaseHelper();
        // One non-cancellable dialog is reused for every save, so the user cannot leave
        // mid-request. Each path that ends a save dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.saving));

        mIsPatientEdit = getIntent().getBooleanExtra("editDetails", false);

        if (mIsPatientEdit) {
            Gson gson = new Gson();
            String patientModel = getIntent().getStringExtra("patient");
            mPatient = gson.fromJson(patientModel, Patient.class);
        }

        initViews();

        // A patient exists here only in edit mode. Its identity fields are then locked if it
        // already has evaluations.
        if (mPatient != null) {
            renderPatientInfo();
            disableInputs();
        } else {
            mPatient = new Patient();
            mPatient.setGender("male");
            mPatient.setEstimationMethode("normal 2");
            initGender("male");
        }

        // A missing or empty birth date falls back to setDate's default of thirty years ago, with
        // no selected date.
        if (mPatient.getDateOfBirth() != null) {
            if (!mPatient.getDateOfBirth().isEmpty()) {
                setDate(mPatient.getDateOfBirth());
            } else {
                setDate("");
            }
        } else {
            setDate("");
        }

        initFitness(mPatient.getFitness());
        setAverageFitness(mPatient.getFitnessLevel());
        mSeekBarFitness.setProgress(mPatient.getFitnessLevel());
        mTextViewFitnessQuestion.setText(getString(R.string.fitness_question_sedentary));

        setInitialActivatedButton();
    }

    /**
     * A patient with upload state 1 already exists on the server and is updated there. Any other
     * state means it was only stored locally, so it is added as new instead. This method is also
     * called to retry after a token refresh in edit mode.
     */
    private void doPatientUpdate() {
        Log.i(TAG, "update patient with id of: " + mPatient.getPatientId());
        if (mPatient.getUploadState() == 1) {
            EvalDMAppAPI.patientUpdate(mPatient, PatientCreateActivity.this);
        } else {
            EvalDMAppAPI.addPatient(mPatient, PatientCreateActivity.this);
        }
    }

    /**
     * Sends the patient to the server as a new record. The response arrives in onSuccess or
     * onFail.
     */
    private void doPatientAdd() {
        EvalDMAppAPI.addPatient(mPatient, PatientCreateActivity.this);
    }

    /**
     * Tells responses apart by their keys. An "error" key means the request was rejected, a
     * "gender" key marks a patient record, and anything else is taken as a token refresh response,
     * after which the original add or update is sent again.
     */
    @Override
    public void onSuccess(JSONObject jsonResponse) {
        Log.i(TAG, "onSuccess JSONObject: " + jsonResponse.names());

        if (!jsonResponse.has("error")) {
            if (jsonResponse.has("gender")) {
                storePatient(true, jsonResponse);
            } else {
                // Token refresh response: save the credentials and retry the request
                try {
                    mApplication.saveTokenCredentials(jsonResponse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The retry resends the same kind of request using the credentials just saved. In
                // edit mode it goes through doPatientUpdate, which again picks update or add from
                // the upload state.
                if (mIsPatientEdit) {
                    doPatientUpdate();
                } else {
                    doPatientAdd();
                }
            }
        } else {
            mProgressDialog.dismiss();
            // Nothing was saved, so save can be pressed again.
            mIsUploading = false;
            String error = "";

            try {
                error = jsonResponse.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            showErrorPopup("error", error, 1);
        }
    }

    /**
     * An authentication failure is matched by the error class's simple name. With the counter at
     * 0, 1 and 2 a token refresh is requested, so three refreshes are allowed. The fourth
     * authentication failure, like any other failure, stores the patient locally instead.
     */
    @Override
    public void onFail(String response) {
        Log.i(TAG, "onFail: " + response);

        if (response.equalsIgnoreCase(AuthFailureError.class.getSimpleName())) {
            if (mCountReAuthentication < 3) {
                EvalDMAppAPI.refreshToken(this);
                mCountReAuthentication++;
            } else {
                storePatient(false, null);
            }
        } else {
            storePatient(false, null);
        }
    }

    /**
     * On success, the server's parsed copy is marked uploaded and synced (both states 1) and
     * written locally: an uploaded patient is updated in place, a locally created one takes the
     * server id with its evaluations re-linked, and a new one is inserted. On failure, the form's
     * patient is kept locally with a pending sync state. The activity then finishes with
     * RESULT_OK.
     */
    private void storePatient(boolean success, JSONObject jsonResponse) {
        Patient patient = null;

        if (success) {
            // If parsing fails, patient stays null and nothing is written locally. The result then
            // carries Gson's serialization of null.
            if (jsonResponse != null) {
                try {
                    patient = JSONParser.parsePatient(jsonResponse);
                    patient.setUploadState(1);
                    patient.setSyncState(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (patient != null) {
                if (mIsPatientEdit) {
                    // The upload state of the form's copy decides the path, because the server
                    // copy's id can differ from the local id held in mPatient.
                    if (mPatient.getUploadState() == 1) {
                        mDbHelper.updatePatient(patient);
                        mDbHelper.updatePatientReference(patient);

                        Log.i(TAG, "Update patient");
                    } else {
                        // The local row is keyed by the old local id, so sync rewrites it with the
                        // server's data and id. Each evaluation then has its patient link moved
                        // from the old id to the new one, so none is left pointing at the
                        // discarded local id.
                        mDbHelper.syncPatient(patient, mPatient.getPatientId());
                        mDbHelper.syncPatientReference(patient, mPatient.getPatientId());

                        ArrayList<Evaluation> patientEvaluations = mDbHelper.getPatientEvaluations(mPatient);
                        for (Evaluation evaluation : patientEvaluations) {
                            mDbHelper.updateEvaluationPatientToUploaded(evaluation, mPatient.getPatientId(), patient.getPatientId());
                            mDbHelper.updateEvaluationPatientReferenceToUploaded(evaluation, mPatient.getPatientId(), patient.getPatientId());

                            Log.i(TAG, "patient relationship to its evaluation(" + evaluation.getEvaluationId() + ") updated");
                        }

                        Log.i(TAG, "Sync patient");
                    }
                } else {
                    mDbHelper.createPatient(patient);
                    mDbHelper.createPatientReference(patient);
                    Log.i(TAG, "Create synced patient");
                }
            }
        } else {
            patient = mPatient;

            if (mIsPatientEdit) {
                // Sync state 2 marks an edit that still has to reach the server. The local row is
                // updated so the edit is kept.
                patient.setSyncState(2);
                mDbHelper.updatePatient(patient);
                Log.i(TAG, "patient failed to update");
            } else {
                // A new patient that never reached the server gets sync state 4, upload state 0
                // and a locally generated id. Upload state 0 later makes doPatientUpdate add it
                // rather than update it.
                patient.setSyncState(4);
                patient.setUploadState(0);
                patient.setPatientId(getOfflineId());
                mDbHelper.createPatient(patient);
                mDbHelper.createPatientReference(patient);
                Log.i(TAG, "patient failed to push");
            }
        }

        // Reached on every path, including a parse failure, so the dialog is always closed before
        // finishing.
        mProgressDialog.dismiss();
        Intent data = new Intent();
        Gson gson = new Gson();
        String patientModel = gson.toJson(patient);

        // The caller's "position" extra, if present, is echoed back unchanged alongside the
        // patient JSON.
        if (getIntent().hasExtra("position")) {
            int position = getIntent().getIntExtra("position", -1);
            data.putExtra("position", position);
            Log.i(TAG, "Patient position: " + position);
        } else {
            Log.i(TAG, "Position not available!");
        }

        data.putExtra("patient", patientModel);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    // Local id for a patient not yet uploaded, above both the patient and lookup tables
    private int getOfflineId() {
        int tempOfflineId = mDbHelper.getLatestPatientID() + 1;
        int largestLookUpId = mDbHelper.getLargestLookupPatientID();
        int offlineId;

        // Example: with latest patient id 10 and largest lookup id 15, the first candidate is 11,
        // which is not above 15, so 16 is returned. With a lookup id of 8 the result is 11.
        if (tempOfflineId > largestLookUpId) {
            offlineId = tempOfflineId;
        } else {
            offlineId = largestLookUpId + 1;
        }

        return offlineId;
    }

    /**
     * Finds each view and registers this activity as its listener. Email and weight get both text
     * and focus listeners, so they are validated while typing and warned about when the user
     * leaves the field.
     */
    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        ImageButton buttonToolBar = toolbar.findViewById(R.id.button_toolbar_left);
        buttonToolBar.setImageResource(R.drawable.button_back);
        buttonToolBar.setVisibility(View.VISIBLE);
        buttonToolBar.setOnClickListener(this);

        mEditTextFirstName = findViewById(R.id.edittext_first_name);
        mEditTextLastName = findViewById(R.id.edittext_last_name);

        mEditTextEmail = findViewById(R.id.edittext_email);
        mEditTextEmail.addTextChangedListener(this);
        mEditTextEmail.setOnFocusChangeListener(this);
        mEditTextDateOfBirth = findViewById(R.id.edittext_date_of_birth);
        mEditTextDateOfBirth.setOnClickListener(this);

        mEditTextWeight = findViewById(R.id.edittext_weight);
        mEditTextWeight.addTextChangedListener(this);
        mEditTextWeight.setOnFocusChangeListener(this);

        mTextViewFitnessQuestion = findViewById(R.id.textview_fitness_question);
        mTextViewFitness = findViewById(R.id.textview_fitness);

        mButtonMale = findViewById(R.id.button_male);
        mButtonMale.setOnClickListener(this);
        mButtonFemale = findViewById(R.id.button_female);
        mButtonFemale.setOnClickListener(this);

        mButtonSedentary = findViewById(R.id.button_sedentary);
        mButtonSedentary.setOnClickListener(this);
        mButtonNormal = findViewById(R.id.button_normal);
        mButtonNormal.setOnClickListener(this);
        mButtonSporty = findViewById(R.id.button_sporty);
        mButtonSporty.setOnClickListener(this);

        mSeekBarFitness = findViewById(R.id.seekbar_average);
        // Five levels, 0 to 4, matching the cases handled by the setAverage methods.
        mSeekBarFitness.setMax(4);
        mSeekBarFitness.setOnSeekBarChangeListener(mSeekBarChangeListener);

        TextView textViewTitle = findViewById(R.id.textview_toolbar_title);
        textViewTitle.setText(getString(R.string.profile));

        TextView toolbarSave = findViewById(R.id.textview_toolbar_save);
        toolbarSave.setVisibility(View.VISIBLE);
        toolbarSave.setOnClickListener(this);
    }

    /**
     * Shows the chosen gender in white text and the other in the primary color. Any value other
     * than "male", ignoring case, is shown as female. The body-type labels are gender specific, so
     * they are refreshed as well.
     */
    private void initGender(String gender) {
        if (gender.equalsIgnoreCase("male")) {
            mButtonMale.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            mButtonFemale.setTextColor(ContextCompat.getColor(this, R.color.primary));
        } else {
            mButtonFemale.setTextColor(ContextCompat.getColor(this, android.R.color.white));
            mButtonMale.setTextColor(ContextCompat.getColor(this, R.color.primary));
        }

        setBodyTypeButtonLabels(gender);
    }

    private void setBodyTypeButtonLabels(String gender) {
        if (gender.equalsIgnoreCase("male")) {
            mButtonSedentary.setText(getString(R.string.male_sedentary));
            mButtonNormal.setText(getString(R.string.male_normal));
            mButtonSporty.setText(getString(R.string.male_sporty));
        } else {
            mButtonSedentary.setText(getString(R.string.female_sedentary));
            mButtonNormal.setText(getString(R.string.female_normal));
            mButtonSporty.setText(getString(R.string.female_sporty));
        }
    }

    /**
     * Records the category and highlights its button. An unrecognized string leaves the colors
     * unchanged but is still stored in mFitness.
     */
    private void initFitness(String bodyType) {
        mFitness = bodyType;
        switch (bodyType) {
            case "sedentary":
                mButtonSedentary.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                mButtonNormal.setTextColor(ContextCompat.getColor(this, R.color.primary));
                mButtonSporty.setTextColor(ContextCompat.getColor(this, R.color.primary));

                break;
            case "normal":
                mButtonSedentary.setTextColor(ContextCompat.getColor(this, R.color.primary));
                mButtonNormal.setTextColor(ContextCompat.getColor(this, android.R.color.white));
                mButtonSporty.setTextColor(ContextCompat.getColor(this, R.color.primary));

                break;
            case "sporty":
                mButtonSedentary.setTextColor(ContextCompat.getColor(this, R.color.primary));
                mButtonNormal.setTextColor(ContextCompat.getColor(this, R.color.primary));
                mButtonSporty.setTextColor(ContextCompat.getColor(this, android.R.color.white));

                break;
        }
    }

    /**
     * Fills the fields from the patient being edited. The stored yyyy-MM-dd date is reformatted
     * for display by Tools.getLocalizeDateFormat. The sedentary highlight set here is replaced in
     * onCreate by the patient's own category.
     */
    private void renderPatientInfo() {
        mEditTextFirstName.setText(mPatient.getFirstName());
        mEditTextLastName.setText(mPatient.getLastName());
        mEditTextDateOfBirth.setText(Tools.getLocalizeDateFormat(this, mPatient.getDateOfBirth(), "yyyy-MM-dd"));
        mEditTextEmail.setText(mPatient.getEmail());
        mEditTextWeight.setText(mPatient.getWeight() + "");
        initGender(mPatient.getGender());
        initFitness("sedentary");
    }

    /**
     * Counts local patients with the typed email. If there are none, the add is sent at once.
     * Otherwise the first save only shows a warning, and a second save with a duplicate goes ahead
     * because mHasBeenWarned is now set.
     */
    private void createPatient() {
        String tempEmail = mEditTextEmail.getText().toString();
        int duplicates = mDbHelper.countEmailDuplicates(tempEmail);

        if (duplicates <= 0) {
            Log.i(TAG, "Patient has no duplicates and will be added!");
            mPatient.setEmail(tempEmail);
            doPatientAdd();
        } else {
            Log.i(TAG, "Patient email has (" + duplicates + ") duplicates in your current patient list!");
            // Clears the dialog and the upload flag set by onClick first, and sets them again if
            // the save goes ahead. Both therefore end in the right state on either branch.
            mProgressDialog.dismiss();
            mIsUploading = false;

            if (mHasBeenWarned) {
                Log.i(TAG, "Patient has duplicates but add it anyway");
                mProgressDialog.show();
                mIsUploading = true;
                mPatient.setEmail(tempEmail);
                doPatientAdd();
            } else {
                mHasBeenWarned = true;
                showErrorPopup(getString(R.string.email_duplicate_message_title), getString(R.string.email_duplicate_message), 1);
            }
        }
    }

    /**
     * Runs the duplicate check only when the typed email differs from the stored one, ignoring
     * case. An unchanged email goes straight to doPatientUpdate.
     */
    private void updatePatient() {
        String tempEmail = mEditTextEmail.getText().toString();

        Log.i(TAG, "temp " + tempEmail + " current " + mPatient.getEmail());

        if (!tempEmail.equalsIgnoreCase(mPatient.getEmail())) {
            int duplicates = mDbHelper.countEmailDuplicates(tempEmail);

            if (duplicates <= 0) {
                Log.i(TAG, "Patient has no duplicates and will be added!");
                mPatient.setEmail(tempEmail);
                doPatientUpdate();
            } else {
                Log.i(TAG, "Patient email has (" + duplicates + ") duplicates in your current patient list!");
                mProgressDialog.dismiss();
                mIsUploading = false;

                if (mHasBeenWarned) {
                    Log.i(TAG, "Patient has duplicates but update anyway");
                    mProgressDialog.show();
                    mIsUploading = true;
                    mPatient.setEmail(tempEmail);
                    doPatientUpdate();
                } else {
                    mHasBeenWarned = true;
                    showErrorPopup(getString(R.string.email_duplicate_message_title), getString(R.string.email_duplicate_message), 1);
                }
            }
        } else {
            doPatientUpdate();
        }
    }

    /**
     * Reads the seek bar level before the switch, so choosing another body type keeps the same
     * level. For example, with level 3, switching from sedentary to sporty changes the estimation
     * method from "sedentary 3" to "sporty 3".
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        int fitnessLevel = mSeekBarFitness.getProgress();

        switch (id) {
            // Removes any earlier date picker before showing a new one with the current year,
            // month and day, so only one is present.
            case R.id.edittext_date_of_birth:
                Log.i(TAG, "clicked date set: " + mYear + "-" + mMonth + "-" + mDay);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("datePicker");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                ft.commit();

                FragmentManager fragmentManager = getSupportFragmentManager();
                DatePickerFragment.newInstance(mYear, mMonth, mDay).show(fragmentManager, "datePicker");

                break;
            case R.id.button_male:
                mPatient.setGender("male");
                initGender("male");

                break;
            case R.id.button_female:
                mPatient.setGender("female");
                initGender("female");

                break;
            case R.id.button_sedentary:
                mTextViewFitnessQuestion.setText(getString(R.string.fitness_question_sedentary));
                initFitness("sedentary");
                setAverageSedentary(fitnessLevel);

                break;
            case R.id.button_normal:
                mTextViewFitnessQuestion.setText(getString(R.string.fitness_question_normal));
                initFitness("normal");
                setAverageNormal(fitnessLevel);

                break;
            case R.id.button_sporty:
                mTextViewFitnessQuestion.setText(getString(R.string.fitness_question_sporty));
                initFitness("sporty");
                setAverageSporty(fitnessLevel);

                break;
            case R.id.button_toolbar_left:
                setResult(Activity.RESULT_CANCELED);
                finish();

                break;
            // Saving needs all fields valid in setPatientNewValues, no upload in progress, and a
            // non-empty email that Tools.emailValid accepts; otherwise a popup is shown and
            // nothing is sent. When either of the first two checks fails, the fitness dialog text
            // is used.
            case R.id.textview_toolbar_save:
                if (setPatientNewValues() && !mIsUploading) {
                    boolean isValidEmail = false;

                    if ((!mEditTextEmail.getText().toString().isEmpty()) &&
                            (Tools.emailValid(mEditTextEmail.getText().toString()))) {
                        isValidEmail = true;
                    }

                    if (isValidEmail) {
                        // Builds the estimation method from the current category and level; for
                        // example, "normal" with level 2 gives "normal 2".
                        mPatient.setEstimationMethode(mFitness + " " + mFitnessLevel);
                        mProgressDialog.show();
                        mIsUploading = true;

                        // Reads the intent extra again instead of mIsPatientEdit; both come from
                        // the same "editDetails" value.
                        if (getIntent().getBooleanExtra("editDetails", false)) {
                            updatePatient();
                        } else {
                            createPatient();
                        }
                    } else {
                        showErrorPopup(getString(R.string.error_empty_email), getString(R.string.email_dialog_message), 1);
                    }
                } else {
                    showErrorPopup(getString(R.string.fitness_dialog_title), getString(R.string.fitness_dialog_message), 1);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Once the patient has any evaluation, the name, birth date and gender fields are locked.
     * Email, weight and fitness stay editable.
     */
    private void disableInputs() {
        if (mDbHelper.getLatestEvaluation(mPatient.getPatientId()) != null) {
            mEditTextDateOfBirth.setEnabled(false);
            mEditTextFirstName.setEnabled(false);
            mEditTextLastName.setEnabled(false);
            mButtonFemale.setEnabled(false);
            mButtonMale.setEnabled(false);
        }
    }

    /**
     * Stores the level and updates the label and estimation method for the current category. If
     * mFitness is not one of the three categories, only the level is stored.
     */
    private void setAverageFitness(int level) {
        mFitnessLevel = level;
        Log.i(TAG, "patient fitness: " + level);

        switch (mFitness) {
            case "sedentary":
                setAverageSedentary(level);

                break;
            case "normal":
                setAverageNormal(level);

                break;
            case "sporty":
                setAverageSporty(level);

                break;
        }
    }

    /**
     * Each category writes "<category> <level>" to the estimation method and shows one of five
     * labels. A level outside 0 to 4 changes only the method string.
     */
    private void setAverageSedentary(int level) {
        mPatient.setEstimationMethode("sedentary " + level);

        switch (level) {
            case 0:
                mTextViewFitness.setText(getString(R.string.sedentary_full));
                break;
            case 1:
                mTextViewFitness.setText(getString(R.string.sedentary_quite));
                break;
            case 2:
                mTextViewFitness.setText(getString(R.string.sedentary_was_active));
                break;
            case 3:
                mTextViewFitness.setText(getString(R.string.sedentary_slightly_active));
                break;
            case 4:
                mTextViewFitness.setText(getString(R.string.sedentary_quite_active));
                break;
        }
    }

    private void setAverageNormal(int level) {
        mPatient.setEstimationMethode("normal " + level);

        switch (level) {
            case 0:
                mTextViewFitness.setText(getString(R.string.very_bad));
                break;
            case 1:
                mTextViewFitness.setText(getString(R.string.bad));
                break;
            case 2:
                mTextViewFitness.setText(getString(R.string.average));
                break;
            case 3:
                mTextViewFitness.setText(getString(R.string.good));
                break;
            case 4:
                mTextViewFitness.setText(getString(R.string.very_good));
                break;
        }
    }

    private void setAverageSporty(int level) {
        mPatient.setEstimationMethode("sporty " + level);

        switch (level) {
            case 0:
                mTextViewFitness.setText(getString(R.string.sporty_novice));
                break;
            case 1:
                mTextViewFitness.setText(getString(R.string.sporty_average));
                break;
            case 2:
                mTextViewFitness.setText(getString(R.string.sporty_good));
                break;
            case 3:
                mTextViewFitness.setText(getString(R.string.sporty_very_good));
                break;
            case 4:
                mTextViewFitness.setText(getString(R.string.sporty_excellent));
                break;
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, copying each valid value into
     * mPatient as it goes, so a rejected form can still leave some values updated. Weight must be
     * a whole number from 20 to 200 inclusive; for example, 19 fails and 200 passes.
     */
    private boolean setPatientNewValues() {
        boolean isValid = true;

        if (!mEditTextFirstName.getText().toString().isEmpty()) {
            mPatient.setFirstName(mEditTextFirstName.getText().toString());
        } else {
            isValid = false;
        }

        if (!mEditTextLastName.getText().toString().isEmpty()) {
            mPatient.setLastName(mEditTextLastName.getText().toString());
        } else {
            isValid = false;
        }

        if (!mSelectedBirthDate.isEmpty()) {
            mPatient.setDateOfBirth(mSelectedBirthDate);
        } else {
            isValid = false;
        }

        if (!mEditTextWeight.getText().toString().isEmpty()) {
            int weight = Integer.parseInt(mEditTextWeight.getText().toString());

            if ((weight >= 20) && (weight <= 200)) {
                Log.i(TAG, "WEIGHT: " + weight);
                mPatient.setWeight(weight);
            } else {
                isValid = false;
            }
        } else {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Parses a yyyy-MM-dd date into mYear, mMonth and mDay for the picker. An empty date defaults
     * to today's day and month thirty years back, and an unparsable one defaults to today. In both
     * cases mSelectedBirthDate is emptied, so the form stays invalid until a date is picked.
     * Calendar.MONTH counts from 0, so one is added; March gives 3.
     */
    private void setDate(String date) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        if (date.isEmpty()) {
            Log.i(TAG, "Date is empty!");

            Calendar calendar = Calendar.getInstance();
            mYear = (calendar.get(Calendar.YEAR) - 30);
            mMonth = (calendar.get(Calendar.MONTH) + 1);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
            mSelectedBirthDate = "";
        } else {
            try {
                Date birthDate = formatter.parse(date);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(birthDate);

                mYear = calendar.get(Calendar.YEAR);
                mMonth = (calendar.get(Calendar.MONTH) + 1);
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
                mSelectedBirthDate = date;
            } catch (ParseException e) {
                Calendar calendar = Calendar.getInstance();

                mYear = calendar.get(Calendar.YEAR);
                mMonth = (calendar.get(Calendar.MONTH) + 1);
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
                mSelectedBirthDate = "";
                e.printStackTrace();
            }
        }
    }

    /**
     * Public entry point for a chosen date. The text is built without zero padding, so 1990, 3 and
     * 7 give "1990-3-7". If Tools.computeAge gives an age below 5 or above 110, an error is shown
     * and the previous date is kept; otherwise the display, picker fields and selected date all
     * change.
     */
    public void updateDate(int year, int month, int day) {
        String tempBirthDate = year + "-" + month + "-" + day;

        double age = Tools.computeAge(tempBirthDate);
        if ((age < 5) || (age > 110)){
            showErrorPopup(getString(R.string.error), getString(R.string.invalid_age), 1);
        } else {
            mEditTextDateOfBirth.setText(Tools.getLocalizeDateFormat(this, tempBirthDate, "yyyy-MM-dd"));
            mYear = year;
            mMonth = month;
            mDay = day;
            mSelectedBirthDate = tempBirthDate;
        }
    }

    /**
     * Each progress change, whether made by the user or by setProgress, updates the fitness label
     * and the estimation method.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            setAverageFitness(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Sets the radio buttons' checked state from the patient, whereas initGender and initFitness
     * only set text colors. Any gender other than "male" checks the female button.
     */
    private void setInitialActivatedButton() {
        if (mPatient.getGender().equalsIgnoreCase("male")) {
            mButtonMale.setChecked(true);
        } else {
            mButtonFemale.setChecked(true);
        }

        switch (mPatient.getFitness()) {
            case "sedentary":
                mButtonSedentary.setChecked(true);
                break;
            case "normal":
                mButtonNormal.setChecked(true);
                break;
            case "sporty":
                mButtonSporty.setChecked(true);
                break;
        }
    }

    /**
     * Removes any earlier fragment tagged "dialog", so only one popup is showing, then shows a new
     * OkCancelDialogFragment with the given title, message and style.
     */
    private void showErrorPopup(String title, String message, int style) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        ft.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();
        OkCancelDialogFragment okCancelDialogFragment = OkCancelDialogFragment.newInstance();
        okCancelDialogFragment.setDialogContent(title, message, style);
        okCancelDialogFragment.show(fragmentManager, "dialog");
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    /**
     * Both fields share this watcher, so the editable is matched to a field by comparing hash
     * codes. Emptying the weight leaves mIsWeightValid as it was, while emptying the email makes
     * mIsEmailValid false.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        String inputText = editable.toString();

        if (editable.hashCode() == mEditTextEmail.getText().hashCode()) {
            mIsEmailValid = !inputText.isEmpty() && Tools.emailValid(inputText);
        } else if (editable.hashCode() == mEditTextWeight.getText().hashCode()) {
            if (!inputText.isEmpty()) {
                int weight = Integer.valueOf(inputText);
                mIsWeightValid = Tools.weightValid(weight);
            }
        }
    }

    /**
     * Warns only when a non-empty field loses focus and its last validation failed. Empty fields
     * are left to the check made on save.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        int viewId = view.getId();

        if (viewId == mEditTextEmail.getId()) {
            if (!mEditTextEmail.getText().toString().isEmpty()) {
                if (!hasFocus && !mIsEmailValid) {
                    showErrorPopup(getString(R.string.email_dialog_title), getString(R.string.email_dialog_message), 1);
                }
            }
        } else if (viewId == mEditTextWeight.getId()) {
            if (!mEditTextWeight.getText().toString().isEmpty()) {
                if (!hasFocus && !mIsWeightValid) {
                    showErrorPopup(getString(R.string.weight_dialog_title), getString(R.string.weight_dialog_message), 1);
                }
            }
        }
    }
}
