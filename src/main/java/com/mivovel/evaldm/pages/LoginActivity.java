/*
 * Signs a user in against the server and fills the local database before opening the home screen.
 * login() sets the production base URL, resets the request state and authenticates; every reply
 * comes back through onSuccess or onFail, and mRequestTag decides which step it belongs to. Tag 1
 * stores the token and asks for users. Tag 2 checks the subscription, creates or updates the local
 * user, and starts cloud extraction. Tag 3 classifies paged results by the fields of their first
 * record and stores them. Four retrieved flags are shared by the paged replies and the sync
 * callbacks, and allDataRetrieved opens HomeActivity once all are set.
 */
package com.mivovel.evaldm.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnFinishListener;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.models.Session;
import com.mivovel.evaldm.models.User;
import com.mivovel.evaldm.receivers.NetworkReceiver;
import com.mivovel.evaldm.utils.CloudData;
import com.mivovel.evaldm.utils.EvalDMAppAPI;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.JSONParser;
import com.mivovel.evaldm.utils.SyncEquipments;
import com.mivovel.evaldm.utils.SyncEvaluations;
import com.mivovel.evaldm.utils.SyncPatients;
import com.mivovel.evaldm.utils.SyncSessions;
import com.mivovel.evaldm.utils.Tools;
import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TextWatcher keeps the login button in step with the fields. The ActionMode callback, set on
 * both fields, returns false from onCreateActionMode, so the text selection menu never opens on
 * them.
 */
public class LoginActivity extends AppCompatActivity implements TextWatcher, ActionMode.Callback, View.OnClickListener, OnAPIListener {
    private LinearLayout mRelativeLoginContainer;
    private RelativeLayout mRelativeProgressContainer;
    private ProgressBar mProgressBar;
    private TextView mTextViewProgress;
    private EditText mEditTextMail,
            mEditTextPassword;
    private Button mButtonLogin,
            mButtonNewAccount;
    private EvalDMApplication mApplication;
    private EvalDMDatabaseHelper mDbHelper;
    /**
     * 1 means the reply to authentication is expected, 2 the user list, 3 data pages. showError
     * also reads this value to decide whether to wipe the tables.
     */
    private int mRequestTag = 1;
    /**
     * Counts every reply handled at tag 3, next pages and empty results included; reaching exactly
     * 4 forces all four flags true.
     */
    private int mDataResultsCount;
    private CloudData mCloudData;
    private User mUser;
    private String
            mEmail,
            mPassword;

    /**
     * Each flag is set by the paging in case 3 when a type has no next page, by the matching sync
     * callback, or by the four-reply rule. allDataRetrieved needs all four.
     */
    private boolean mPatientDataRetrieved = false,
            mEvaluationDataRetrieved = false,
            mEquipmentDataRetrieved = false,
            mSessionDataRetrieved = false;

    /**
     * The button turns on only at these lengths or more; for example "ab" with "abc" enables it,
     * while "ab" with "ab" does not.
     */
    private final int EMAIL_MIN_LENGTH = 2,
            PASSWORD_MIN_LENGTH = 3;

    /**
     * Production is tried first. A failed authentication clears the flag and retries once on the
     * development server, and a second failure sets it back so the next tap starts on production
     * again. mIsHomeCreated stops HomeActivity being started twice.
     */
    private boolean mIsLoggingIntoProduction = true,
            mIsHomeCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mApplication = EvalDMApplication.getInstance();
        mDbHelper = mApplication.getDatabaseHelper();
        initViews();
        /** Register login activity to network receiver **/
        NetworkReceiver networkReceiver = new NetworkReceiver();
        networkReceiver.setLoginContext(this);
        // An "error" extra that is present but null shows the no-connection message; a non-null
        // value is shown as given.
        String loginError = getIntent().getStringExtra("error");
        if(getIntent().hasExtra("error")){
            Log.i("LoginActivity" ,"should show this error now: " + loginError);
            mTextViewProgress.setVisibility(View.VISIBLE);
            if(loginError == null){
                mTextViewProgress.setText(getString(R.string.result_no_connection));
            }else {
                mTextViewProgress.setText(loginError);
            }
        }

    }

    private void initViews() {
        RelativeLayout relativeLayoutRoot = findViewById(R.id.relative_activity_login);
        mProgressBar = findViewById(R.id.progress_login);
        mTextViewProgress = findViewById(R.id.textview_login_status);

        mEditTextMail = findViewById(R.id.edittext_mail);
        mEditTextPassword = findViewById(R.id.edittext_password);

        mButtonLogin = findViewById(R.id.button_login);
        mButtonLogin.setOnClickListener(this);

        mEditTextMail.addTextChangedListener(this);
        mEditTextMail.setCustomSelectionActionModeCallback(this);

        mEditTextPassword.addTextChangedListener(this);
        mEditTextPassword.setCustomSelectionActionModeCallback(this);

        // At creation only emptiness is checked; the minimum lengths are enforced later, in
        // onTextChanged.
        if (mEditTextMail.getText().toString().isEmpty() || mEditTextPassword.getText().toString().isEmpty()) {
            mButtonLogin.setEnabled(false);
        } else {
            mButtonLogin.setEnabled(true);
        }
        // Tapping the background hides the status text, unless a request is in progress.
        relativeLayoutRoot.setOnClickListener(this);

        mRelativeLoginContainer = findViewById(R.id.relative_main_container);
        mRelativeProgressContainer = findViewById(R.id.relative_container_progress);

        mButtonNewAccount = findViewById(R.id.button_new_account);
        findViewById(R.id.button_new_account).setOnClickListener(this);
        findViewById(R.id.textview_forgotten).setOnClickListener(this);
    }

    /** Start the login by pulling information from cloud data **/
    private void login() {
        mEmail = mEditTextMail.getText().toString();
        mPassword = mEditTextPassword.getText().toString();
        Log.i("LoginActivity", "Network there? " + Tools.networkAvailable(this));

        // Without a network nothing is sent, and the server-unreachable message is shown instead.
        if( Tools.networkAvailable(this) ) {
            hideInputKeys();
            mTextViewProgress.setVisibility(View.GONE);
            Log.i("LoginActivity", "Logging into production server...");
            mApplication.setBaseUrl("https://app.service.example/api/");
            // Reset so the authentication response is routed to case 1, and the data step counts
            // afresh, even if an earlier attempt moved the tag, count or flags on.
            mRequestTag = 1;
            mDataResultsCount = 0;
            mPatientDataRetrieved = mEvaluationDataRetrieved = mEquipmentDataRetrieved = mSessionDataRetrieved = false;
            // The reply arrives in onSuccess or onFail of this activity, with mRequestTag still 1.
            EvalDMAppAPI.authenticate(mEmail, mPassword, this);
            mProgressBar.setVisibility(View.VISIBLE);
        }else {
            mTextViewProgress.setVisibility(View.VISIBLE);
            mTextViewProgress.setText(getString(R.string.server_unreachable));
        }
    }

    //------------------------------------------------------------------------- User information
    private User getLoggedUserInfo(ArrayList<User> users) {
        // Only element 0 is used. An empty list makes get throw IndexOutOfBoundsException, which
        // is not a JSONException and so is not caught by onSuccess.
        Log.i("LoginActivity", "user list size: " + users.size());
        // TODO here we consider that the logged user is always at index [0]
        return users.get(0);
    }
    //------------------------------------------------------------------------- JSON
    private void processReceivedResponses(JSONObject jsonResponse) throws JSONException {
        switch (mRequestTag) {
            case 1: {
                Log.i("LoginActivity", "pull user information...");
                // The token is stored and the tag moved to 2 before getUsers is sent, so the user
                // list reply is routed to case 2.
                mApplication.saveTokenCredentials(jsonResponse);
                mRequestTag = 2;
                EvalDMAppAPI.getUsers(this);
                break;
            }
            case 2: {
                // Pull user info
                ArrayList<User> users = JSONParser.parseUsers(jsonResponse);
                mUser = getLoggedUserInfo(users);
                // If the services are null or lack the literal service name, the subscription
                // error is shown. The tag is 2 at that point, so showError also wipes the tables.
                if (mUser.getServices() != null && mUser.getServices().contains("Eval_restricted")) {
                    mApplication.setDateLogged();

                    // A user id not found locally wipes every table before the user row is
                    // created, so data from a previous user is not mixed in.
                    if (!mDbHelper.isUserExist(mUser.getUserId())) {
                        /** We extract new user data for a new user who could log in either later or
                         *  earlier than the former user. **/
                        Log.i("LoginActivity", "a new user logs in!");
                        mDbHelper.resetTables();
                        mDbHelper.createUser(mUser);
                    } else {
                        Log.i("LoginActivity", "a same user logs in!");
                        mDbHelper.updateUser(mUser);
                    }
                    // Credentials are saved only after the subscription check passes.
                    mApplication.saveUserCredentials(mEmail, mPassword);
                    mRelativeLoginContainer.setVisibility(View.GONE);
                    mButtonNewAccount.setVisibility(View.GONE);
                    mRelativeProgressContainer.setVisibility(View.VISIBLE);
                    // ----------------------------------> Pull Eval server data
                    mRequestTag = 3;
                    invokeDataExtraction();

                } else {
                    showError(getString(R.string.subscription_error));
                }
                break;
            }
            case 3: {
                // Incremented before parsing, so a reply with an empty results array still counts
                // toward the four.
                mDataResultsCount += 1;
                try {
                    JSONArray jsonArrayResults = jsonResponse.getJSONArray("results");
                    // An empty results array stores nothing and sets no flag; that type is
                    // completed only by the four-reply rule or its sync callback.
                    if (jsonArrayResults.length() > 0) {
                        JSONObject jsonFirstResult = jsonArrayResults.getJSONObject(0);
                        // The type is chosen from the first record only, checked in this order:
                        // "first_name" means patients, "evaluated_mets" evaluations, "kind"
                        // equipment, and anything else sessions.
                        if (jsonFirstResult.has("first_name")) {
                            // ------------------------------------------------------------------------------> Evaluation Patient
                            String nextPage = JSONParser.getNextPageUrl(jsonResponse);
                            ArrayList<Patient> patients = JSONParser.parsePatients(jsonResponse);
                            // A non-empty next page URL requests that page, whose reply comes back
                            // here at tag 3. The flag is set only on the last page, and the
                            // current page is stored either way.
                            if (!nextPage.isEmpty()) {
                                EvalDMAppAPI.getNextPage(nextPage, this);
                            } else {
                                mPatientDataRetrieved = true;
                            }
                            Log.i("LoginActivity", "Patient list size: " + patients.size());
                            Log.i("LoginActivity", "Patient Next page: " + nextPage);
                            // --------------------------------------------------------------------------------> dB save
                            storePatients(patients);
                        } else if (jsonFirstResult.has("evaluated_mets")) {
                            // --------------------------------------------------------------------------------> Evaluation data
                            String nextPage = JSONParser.getNextPageUrl(jsonResponse);
                            ArrayList<Evaluation> evaluations = JSONParser.parseEvaluations(jsonResponse);
                            if (!nextPage.isEmpty()) {
                                EvalDMAppAPI.getNextPage(nextPage, this);
                            } else {
                                mEvaluationDataRetrieved = true;
                            }
                            Log.i("LoginActivity", "Evaluation list size: " + evaluations.size());
                            Log.i("LoginActivity", "Evaluation Next page: " + nextPage);
                            // -------------------------------------------------------------------------------> dB save
                            storeEvaluations(evaluations);
                        } else if (jsonFirstResult.has("kind")) {
                            // equipment data
                            String nextPage = JSONParser.getNextPageUrl(jsonResponse);
                            ArrayList<Equipment> equipmentsList = JSONParser.parseEquipments(jsonResponse);
                            Log.i("LoginActivity", "equipment list size: " + equipmentsList.size());
                            Log.i("LoginActivity", "equipment Next page: " + nextPage);
                            if (!nextPage.isEmpty()) {
                                EvalDMAppAPI.getNextPage(nextPage, this);
                            } else {
                                mEquipmentDataRetrieved = true;
                            }
                            //---------------------------------------------------dB Save
                            storeEquipments(equipmentsList);
                        } else {
                            // session data
                            String nextPage = JSONParser.getNextPageUrl(jsonResponse);
                            ArrayList<Session> sessionList = JSONParser.parseSessions(jsonResponse);
                            Log.i("LoginActivity", "session list size: " + sessionList.size());
                            Log.i("LoginActivity", "session Next page: " + nextPage);
                            if (!nextPage.isEmpty()) {
                                EvalDMAppAPI.getNextPage(nextPage, this);
                            } else {
                                mSessionDataRetrieved = true;
                            }
                            //-----------------------------------------------------dB save
                            storeSessions(sessionList);
                        }
                    }
                    /** Once four responses arrived, treat any missing data type as retrieved **/
                    if (mDataResultsCount == 4) {
                        if (!mPatientDataRetrieved) {
                            mPatientDataRetrieved = true;
                            Log.i("LoginActivity", "Patient data empty or not retrieved");
                        }
                        if (!mEquipmentDataRetrieved) {
                            mEquipmentDataRetrieved = true;
                            Log.i("LoginActivity", "Equipment data empty or not retrieved");
                        }
                        if (!mEvaluationDataRetrieved) {
                            mEvaluationDataRetrieved = true;
                            Log.i("LoginActivity", "Evaluation data empty or not retrieved");
                        }
                        if (!mSessionDataRetrieved) {
                            mSessionDataRetrieved = true;
                            Log.i("LoginActivity", "Evaluation data empty or not retrieved");
                        }
                        allDataRetrieved();
                    }

                } catch (JSONException e) {
                    // A JSON error here goes straight to HomeActivity with the exception name
                    // under "error" instead of through showError, so tables already filled are not
                    // wiped. The flag keeps pending sync callbacks from starting Home again.
                    e.printStackTrace();
                    Intent intent = new Intent(this, HomeActivity.class);
                    intent.putExtra("error", e.getClass().getSimpleName());
                    startActivity(intent);
                    Log.i("LoginActivity", "ERROR ---> Home screen created here!");
                    finish();
                    mIsHomeCreated = true;
                }
                break;
            }
        }
    }

    /**
     * The CloudData object gets the sync listener; when it finishes with the tag "CloudData", the
     * listener calls beginSync.
     */
    private void invokeDataExtraction(){
        mProgressBar.setVisibility(View.VISIBLE);
        mCloudData = new CloudData(getSyncListener());
    }

    /**
     * Four sync objects are started, each with null as its first argument and the matching cloud
     * list. Each one reports through its own listener, whose tag sets the matching retrieved flag.
     */
    private void beginSync() {
        Log.i("LoginActivity", "Cloud Patients: " + mCloudData.getPatients());
        Log.i("LoginActivity", "Cloud Equipments: " + mCloudData.getEquipments());
        Log.i("LoginActivity", "Cloud Sessions: " + mCloudData.getSessions());
        Log.i("LoginActivity", "Cloud Evaluations: " + mCloudData.getEvaluations());
        new SyncPatients(null, mCloudData.getPatients(), getSyncListener());
        new SyncEquipments(null, mCloudData.getEquipments(), getSyncListener());
        new SyncSessions(null, mCloudData.getSessions(), getSyncListener());
        new SyncEvaluations(null, mCloudData.getEvaluations(), getSyncListener());
    }

    /**
     * A new listener is built on each call. Whatever the tag, including "CloudData" or an unknown
     * one, it ends by calling allDataRetrieved, which does nothing until all four flags are true.
     */
    private OnFinishListener getSyncListener(){
        return new OnFinishListener() {
            @Override
            public void onFinish(String tag) {
                switch (tag) {
                    case "CloudData":
                        beginSync();
                        break;
                    case "SyncPatients":
                        mPatientDataRetrieved = true;
                        break;
                    case "SyncEquipments":
                        mEquipmentDataRetrieved = true;
                        break;
                    case "SyncSessions":
                        mSessionDataRetrieved = true;
                        break;
                    case "SyncEvaluations":
                        mEvaluationDataRetrieved = true;
                        break;
                }
                allDataRetrieved();
            }
        };
    }

    /**
     * Every record downloaded here is given upload and sync state 1 before its row and its
     * reference row are written.
     */
    private void storePatients(ArrayList<Patient> patients) {
        for (Patient patient : patients) {
            patient.setUploadState(1);
            patient.setSyncState(1);
            mDbHelper.createPatient(patient);
            mDbHelper.createPatientReference(patient);
        }
    }

    /**
     * Evaluations also get state 1 for their patient, equipment and session upload states, besides
     * their own.
     */
    private void storeEvaluations(ArrayList<Evaluation> evaluations) {
        for (Evaluation evaluation : evaluations) {
            evaluation.setUploadState(1);
            evaluation.setSyncState(1);
            evaluation.setPatientUploadState(1);
            evaluation.setEquipmentUploadState(1);
            evaluation.setSessionUploadState(1);
            mDbHelper.createEvaluation(evaluation);
            mDbHelper.createEvaluationReference(evaluation);
        }
    }

    private void storeEquipments(ArrayList<Equipment> equipments) {
        for (Equipment equipment : equipments) {
            equipment.setUploadState(1);
            equipment.setSyncState(1);
            mDbHelper.createEquipment(equipment);
            mDbHelper.createEquipmentReference(equipment);
        }

    }

    private void storeSessions(ArrayList<Session> sessions) {
        for (Session session : sessions) {
            session.setUploadState(1);
            session.setSyncState(1);
            mDbHelper.createSession(session);
            mDbHelper.createSessionReference(session);
        }
    }

    /**
     * Acts only when all four flags are true and no home screen has been started. It then picks
     * the evaluation to hand on and opens HomeActivity.
     */
    private void allDataRetrieved() {

        Log.i("LoginActivity", "Patient retrieved? " + mPatientDataRetrieved);
        Log.i("LoginActivity", "Evaluation retrieved? " + mEvaluationDataRetrieved);
        Log.i("LoginActivity", "Equipment retrieved? " + mEquipmentDataRetrieved);
        Log.i("LoginActivity", "Session retrieved? " + mSessionDataRetrieved);
        if (mPatientDataRetrieved && mEvaluationDataRetrieved && mEquipmentDataRetrieved && mSessionDataRetrieved) {
            if (!mIsHomeCreated) {
                Intent intent = new Intent(this, HomeActivity.class);
                // Pending offline evaluations take priority: the last one in the list is sent to
                // the home screen as Gson JSON under "evaluation".
                ArrayList<Evaluation> offlineEvaluations = mDbHelper.getAllOfflineEvaluations();
                Gson gson = new Gson();
                if (offlineEvaluations.size() > 0) {
                    Log.i("LoginActivity", "There are remaining evaluations to upload");
                    String evaluationModel = gson.toJson(offlineEvaluations.get(offlineEvaluations.size() - 1));
                    intent.putExtra("evaluation", evaluationModel);
                } else {
                    Log.i("LoginActivity", "No evaluation failed to upload");
                    // With nothing pending, the latest stored evaluation is sent instead; if there
                    // is none, the intent carries no "evaluation" extra.
                    Evaluation evaluation = mDbHelper.getLatestEvaluation();
                    if (evaluation != null) {
                        String evaluationModel = gson.toJson(evaluation);
                        intent.putExtra("evaluation", evaluationModel);
                    }
                }
                startActivity(intent);

                Log.i("LoginActivity", "allDataRetrieved() ---> Home screen created here!");
                finish();
                mIsHomeCreated = true;
            } else {
                Log.i("LoginActivity", "Home was already been created!!!");
            }
        }
    }

    //------------------------------------------------------------------------- Listeners
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.relative_activity_login:
                // While a request is in progress the status text stays visible.
                if (mProgressBar.getVisibility() != View.VISIBLE) {
                    mTextViewProgress.setVisibility(View.GONE);
                }
                break;
            case R.id.button_login:
                login();
                break;
            case R.id.textview_forgotten:
                // The page title is used only in the error dialog shown when offline; the web view
                // itself receives just the new-account flag.
                openWebView(getString(R.string.password_forgotten), false);
                break;
            case R.id.button_new_account:
                openWebView(getString(R.string.new_account), true);
                break;
        }
    }

    //------------------------------------------------------------------------- Text changed listener
    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Runs on every change in either field. It hides the status text and re-checks both
        // fields, since one watcher serves both.
        mTextViewProgress.setVisibility(View.GONE);
        String email = mEditTextMail.getText().toString(),
                password = mEditTextPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            mButtonLogin.setEnabled(false);
        } else if (email.length() >= EMAIL_MIN_LENGTH && password.length() >= PASSWORD_MIN_LENGTH) {
            mButtonLogin.setEnabled(true);
        } else {
            mButtonLogin.setEnabled(false);
        }
    }

    //------------------------------------------------------------------------- Response callbacks
    @Override
    public void onSuccess(JSONObject jsonResponse) {
        // The authentication response carries the token, so its body is not logged
        Log.i("LoginActivity", "request tag: " + mRequestTag + " onSuccess JSONObject: "
                + (mRequestTag == 1 ? "<redacted>" : jsonResponse.names()));
        try {
            // A reply carrying an "error" key is treated as a failure and shows that key's string,
            // whatever the current tag.
            if (jsonResponse.has("error")) {
                showError(jsonResponse.getString("error"));
            } else {
                processReceivedResponses(jsonResponse);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException from cases 1 or 2 lands here. Its class name matches none of the
            // Volley names in showError, so it is shown as plain text.
            showError(JSONException.class.getSimpleName());
        }
    }

    /**
     * When logging in, if we're not successful with production server we then try to connect to development mode.
    **/
    @Override
    public void onFail(String response) {
        Log.i("LoginActivity", "onFail response: " + response);
        // Only authentication failures get a retry; a failure at any later tag goes straight to
        // showError.
        switch (mRequestTag) {
            case 1:
                /*
                * If this is the first login attempt we then retry again with development server, if still there is an error
                * we do not try again, let the error displayed!
                * */
                if(mIsLoggingIntoProduction) {
                    mIsLoggingIntoProduction = false;
                    Log.i("LoginActivity", "Logging into development server...");
                    mApplication.setBaseUrl("https://dev.app.service.example/api/");
                    // The tag is still 1, so the development server's reply is routed to case 1 as
                    // before.
                    mRequestTag = 1;
                    EvalDMAppAPI.authenticate(mEmail, mPassword, this);
                } else {
                    mIsLoggingIntoProduction = true;
                    showError(response);
                }
                break;
            default:
                showError(response);
        }
    }

    /**
     * Maps Volley error class names, ignoring case, to messages and shows any other text as given.
     * It clears the token and, past the authentication step, wipes the tables, so a failure at a
     * later step leaves no partial data while a failed authentication keeps the stored data, then
     * returns to the login form.
     */
    private void showError(String response) {
        mProgressBar.setVisibility(View.GONE);
        mTextViewProgress.setVisibility(View.VISIBLE);
        // The comparison ignores case. For example, "noconnectionerror" still maps to the
        // no-connection message.
        if (response.equalsIgnoreCase(NoConnectionError.class.getSimpleName())) {
            mTextViewProgress.setText(getString(R.string.result_no_connection));
        } else if (response.equalsIgnoreCase(AuthFailureError.class.getSimpleName())) {
            mTextViewProgress.setText(getString(R.string.wrong_credential));
        } else if (response.equalsIgnoreCase(TimeoutError.class.getSimpleName())) {
            mTextViewProgress.setText(getString(R.string.server_unreachable));
        } else if (response.equalsIgnoreCase(ServerError.class.getSimpleName())) {
            mTextViewProgress.setText(getString(R.string.server_error));
        } else {
            mTextViewProgress.setText(response);
        }
        // At tag 1 nothing has been downloaded yet, so stored data is kept; at tags 2 and 3 the
        // tables are wiped so no partial data remains.
        if (mRequestTag != 1) {
            mDbHelper.resetTables();
        }
        mApplication.clearTokenCredentials();
        mRelativeProgressContainer.setVisibility(View.GONE);
        mRelativeLoginContainer.setVisibility(View.VISIBLE);
        mButtonNewAccount.setVisibility(View.VISIBLE);
    }

    //------------------------------------------------------------------------- Private methods
    private void hideInputKeys() {
        // getCurrentFocus can be null when no view has focus, and then there is no window token to
        // hide the keyboard from.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void openWebView(String pageTitle, boolean isNewAccount) {
        if (Tools.isOnline(this)) {
            Intent intentWebView = new Intent(this, WebViewActivity.class);
            intentWebView.putExtra("is_new_account", isNewAccount);
            startActivity(intentWebView);
        } else {
            Tools.errorMessage(pageTitle, getString(R.string.server_unreachable), getSupportFragmentManager());
        }
    }

    //------------------------------------------------------------------------- Action mod callback
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Returning false cancels the action mode, so cut, copy and paste are not offered in the
        // email and password fields.
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
    }
}
