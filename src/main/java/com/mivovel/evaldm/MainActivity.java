/*
 * Launch screen that checks the app version on resume and then decides where to go. A critical
 * update shows a popup and stops. Otherwise the screen routes to login, closes back to a live
 * evaluation, downloads all data after a fresh login, or syncs cloud data before opening home. The
 * sync is a chain driven by finish tags: CloudData, then patients, equipments, sessions and
 * evaluations, then home. The download sends four paged requests with this activity as listener
 * and opens home once four completions have been counted. The flags and counters below are the
 * shared state that both paths read and update.
 */
package com.mivovel.evaldm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.mivovel.evaldm.fragments.OkCancelDialogFragment;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnFinishListener;
import com.mivovel.evaldm.models.App;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.models.Session;
import com.mivovel.evaldm.pages.HomeActivity;
import com.mivovel.evaldm.pages.LoginActivity;
import com.mivovel.evaldm.utils.CloudData;
import com.mivovel.evaldm.utils.EvalDMAppAPI;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.JSONParser;
import com.mivovel.evaldm.utils.SyncEquipments;
import com.mivovel.evaldm.utils.SyncEvaluations;
import com.mivovel.evaldm.utils.SyncPatients;
import com.mivovel.evaldm.utils.SyncSessions;
import com.mivovel.evaldm.utils.Tools;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the OnAPIListener for the four download requests and every next-page
 * request they lead to.
 */
public class MainActivity extends AppCompatActivity implements OnAPIListener {
    private ProgressBar mProgressBar;
    private EvalDMApplication mApplication;
    private EvalDMDatabaseHelper mDbHelper;
    private Gson mGson;
    private CloudData mCloudData;
    /**
     * Each type flag is set when that type's last non-empty page arrives. mIsCurrentlySyncing
     * guards beginSync. mIsLoading is set by checkUpdates and cleared only when a critical update
     * popup is shown, so after any other outcome later resumes skip the check.
     */
    private boolean mPatientDataRetrieved = false,
            mEvaluationDataRetrieved = false,
            mEquipmentDataRetrieved = false,
            mSessionDataRetrieved = false,
            mIsCurrentlySyncing = false,
            mIsLoading = false;
    /**
     * Counts responses whose results array was empty. allDataRetrieved adds it to the four type
     * flags.
     */
    private int mEmptyTypes = 0;
    private OkCancelDialogFragment mUpdatePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mProgressBar = findViewById(R.id.progress_login);
        mApplication = EvalDMApplication.getInstance();
        // The helper comes from the Application object, which Android creates before any activity.
        mDbHelper = mApplication.getDatabaseHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("MainActivity", "OnResume");

        // Runs on every resume, so the update check and routing repeat each time the screen
        // returns, unless the check, download or sync started before is still running. onPause
        // dismisses the popup for that reason.
        if (!mIsLoading) {
            checkUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUpdatePopup != null) {
            mUpdatePopup.dismiss();
        }
    }

    /**
     * Every outcome ends in checkCriticalUpdate or initPageToGo. A freshly parsed App is stored
     * first so that a later failed check can fall back to it.
     */
    private void checkUpdates() {
        mIsLoading = true;
        mProgressBar.setVisibility(View.VISIBLE);
        EvalDMAppAPI.checkAppVersion(new OnAPIListener() {
            @Override
            public void onSuccess(JSONObject json) {
                Log.i("MainActivity", "APP Version JSONObject onSuccess: " + json);
                mProgressBar.setVisibility(View.GONE);
                try {
                    // Whether the parser returns null or throws, the update check is skipped and
                    // routing goes on.
                    App latestApp = JSONParser.parseLatestApp(json);
                    if (latestApp != null) {
                        mApplication.setAppUpdateReference(latestApp);
                        checkCriticalUpdate(latestApp);
                    } else {
                        // Didn't get app updates due to certain error
                        initPageToGo();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    initPageToGo();
                }

            }

            @Override
            public void onFail(String error) {
                mProgressBar.setVisibility(View.GONE);
                Log.i("MainActivity", "APP Version onFail: " + error);
                // Couldn't get app updates, fall back to the stored reference
                App latestApp = mApplication.getAppUpdateReference();
                if (latestApp != null) {
                    checkCriticalUpdate(latestApp);
                } else {
                    initPageToGo();
                }
            }
        });
    }

    /**
     * Tools.isHasUpdate decides whether an update exists. Only a critical one stops navigation.
     */
    private void checkCriticalUpdate(App latestApp) {
        if (Tools.isHasUpdate(latestApp)) {
            if (latestApp.isCriticalUpdate()) {
                // A critical update stops here: the popup is shown and no page is opened, so the
                // next resume checks again. Non-critical updates go on like an up-to-date app.
                mIsLoading = false;
                mUpdatePopup = Tools.showUpdatePopup(latestApp, getSupportFragmentManager(), this);
            } else {
                initPageToGo();
            }
        } else {
            // App is up-to-date.
            initPageToGo();
        }
    }

    /**
     * Checks run in a fixed order. With no token or no DB user, the login screen opens. With an
     * evaluation alive, this screen just finishes. A "user" extra means a fresh login, which
     * triggers the download. Otherwise the screen syncs when the network is up and goes home when
     * it is not.
     */
    private void initPageToGo() {
        if (!mApplication.getAccessToken().isEmpty() && (mDbHelper.getUser() != null)) {
            if (!EvalDMApplication.getInstance().isEvaluationAlive()) {
                // TODO we should check if we have pending uploads
                if (getIntent().getStringExtra("user") != null) {
                    //user just logged in
                    invokeDataExtraction();
                } else {
                    //user didn't log out so we goahead with cloud data synch first
                    mGson = new Gson();
                    // Cloud tables are cleared before the network check, so they are empty even on
                    // the offline path to home.
                    mDbHelper.clearCloudTables();
                    mProgressBar.setVisibility(View.VISIBLE);

                    if (Tools.networkAvailable(this)) {
                        //if we're ok, then goahead with cloud data synch
                        mCloudData = new CloudData(getSyncListener());
                    } else {
                        //if not, just navigate to the home page
                        gotoHomeScreen();
                    }
                }
            } else {
                // Just close and navigate back to the previous evaluation session
                finish();
            }
        } else {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * A table is prepared only when its cloud list is non-empty, and only equipment and patient
     * tables are prepared here. The listener clears mIsCurrentlySyncing on every finish, so a
     * later "CloudData" tag could start beginSync again.
     */
    private void beginSync() {

        if (!mIsCurrentlySyncing) {
            mIsCurrentlySyncing = true;
            Log.i("MainActivity", "Cloud Patients: " + mCloudData.getPatients());
            Log.i("MainActivity", "Cloud Equipments: " + mCloudData.getEquipments());
            Log.i("MainActivity", "Cloud Sessions: " + mCloudData.getSessions());
            Log.i("MainActivity", "Cloud Evaluations: " + mCloudData.getEvaluations());

            if (!mCloudData.getEquipments().isEmpty()) {
                // prepare the equipment table for sync
                mDbHelper.prepareSync("equipment");
                Log.i("MainActivity", "Equipment table ready to sync!");
            }

            if (!mCloudData.getPatients().isEmpty()) {
                // prepare the patient table for sync
                mDbHelper.prepareSync("patient");
                Log.i("MainActivity", "Patient table ready to sync!");
            }

            // start here
            new SyncPatients(null, mCloudData.getPatients(), getSyncListener());
        }
    }

    /**
     * Each tag starts the next sync step with a new listener that shares this activity's fields.
     * An unlisted tag only clears mIsCurrentlySyncing.
     */
    private OnFinishListener getSyncListener() {
        return new OnFinishListener() {
            @Override
            public void onFinish(String tag) {
                Log.i("MainActivity", "Done Sync on " + tag);
                mIsCurrentlySyncing = false;
                switch (tag) {
                    case "CloudData":
                        beginSync();
                        break;
                    case "SyncPatients":
                        new SyncEquipments(null, mCloudData.getEquipments(), getSyncListener());
                        break;
                    case "SyncEquipments":
                        new SyncSessions(null, mCloudData.getSessions(), getSyncListener());
                        break;
                    case "SyncSessions":
                        new SyncEvaluations(null, mCloudData.getEvaluations(), getSyncListener());
                        break;
                    case "SyncEvaluations":
                        gotoHomeScreen();
                        break;

                }
            }
        };
    }

    /**
     * Passes the last evaluation in the offline list, or otherwise the latest stored one, as JSON
     * in the "evaluation" extra. If getLatestEvaluation returns null, Gson writes the string
     * "null".
     */
    private void gotoHomeScreen() {
        Intent intent = new Intent(MainActivity.this, HomeActivity.class);

        ArrayList<Evaluation> incompleteEvaluations = mDbHelper.getAllOfflineEvaluations();
        if (incompleteEvaluations.size() > 0) {
            Log.i("MainActivity", "There are remaining evaluations to upload");
            // If we have that, we don't really care for the rest.
            Evaluation latestInUploadQueue = incompleteEvaluations.get(incompleteEvaluations.size() - 1);
            String latest = mGson.toJson(latestInUploadQueue);
            intent.putExtra("evaluation", latest);
        } else {
            Log.i("MainActivity", "No evaluation failed to upload");
            Evaluation latestEvaluation = mDbHelper.getLatestEvaluation();
            String json = mGson.toJson(latestEvaluation);
            intent.putExtra("evaluation", json);
        }
        mProgressBar.setVisibility(View.GONE);
        startActivity(intent);
        finish();
    }


    /**
     * All four requests are sent at once, so their responses and next pages can arrive in any
     * order.
     */
    private void invokeDataExtraction() {
        mProgressBar.setVisibility(View.VISIBLE);
        EvalDMAppAPI.getPatients(this);
        EvalDMAppAPI.getEvaluations(this);
        EvalDMAppAPI.getEquipments(this);
        EvalDMAppAPI.getSessions(this);
    }

    /**
     * A response's type is taken from fields of its first result, tested in order: first_name,
     * evaluated_mets, kind, then date. A result holding both first_name and date counts as
     * patients. The next page is requested, or the type is marked done, before the page is stored.
     * Storing still runs after allDataRetrieved has called finish, because finish does not stop
     * this method.
     */
    private void processExtractedData(JSONObject jsonObject) {
        try {
            JSONArray resultArray = jsonObject.getJSONArray("results");
            // An empty results array is the last page of a type that can't be told from it; it
            // counts towards the four types.
            if (resultArray.length() == 0) {
                // An empty page is counted in mEmptyTypes without its type being marked. For
                // example, patients whose next link returns an empty page, plus one page each of
                // evaluations, equipments and sessions, give 1 + 3 = 4 and home opens. An
                // unrecognized first result counts toward neither total.
                mEmptyTypes++;
                allDataRetrieved();
            } else {
                JSONObject firstResult = resultArray.getJSONObject(0);
                // Identify the response type by a field of its first result
                if (firstResult.has("first_name")) {
                    String nextLink = JSONParser.getNextPageUrl(jsonObject);
                    ArrayList<Patient> patients = JSONParser.parsePatients(jsonObject);
                    if (!nextLink.isEmpty()) {
                        EvalDMAppAPI.getNextPage(nextLink, this);
                    } else {
                        mPatientDataRetrieved = true;
                        allDataRetrieved();
                    }
                    storePatients(patients);
                } else if (firstResult.has("evaluated_mets")) {
                    String nextLink = JSONParser.getNextPageUrl(jsonObject);
                    ArrayList<Evaluation> evaluations = JSONParser.parseEvaluations(jsonObject);
                    if (!nextLink.isEmpty()) {
                        EvalDMAppAPI.getNextPage(nextLink, this);
                    } else {
                        mEvaluationDataRetrieved = true;
                        allDataRetrieved();
                    }
                    storeEvaluations(evaluations);
                } else if (firstResult.has("kind")) {
                    String nextLink = JSONParser.getNextPageUrl(jsonObject);
                    ArrayList<Equipment> equipments = JSONParser.parseEquipments(jsonObject);
                    if (!nextLink.isEmpty()) {
                        EvalDMAppAPI.getNextPage(nextLink, this);
                    } else {
                        mEquipmentDataRetrieved = true;
                        allDataRetrieved();
                    }
                    storeEquipments(equipments);
                } else if (firstResult.has("date")) {
                    String nextLink = JSONParser.getNextPageUrl(jsonObject);
                    ArrayList<Session> sessions = JSONParser.parseSessions(jsonObject);
                    if (!nextLink.isEmpty()) {
                        EvalDMAppAPI.getNextPage(nextLink, this);
                    } else {
                        mSessionDataRetrieved = true;
                        allDataRetrieved();
                    }
                    storeSessions(sessions);
                } else {
                    Log.i("MainActivity", "What else could this be: " + firstResult);
                }
            }
        } catch (JSONException e) {
            // Any JSONException from parsing or storing opens home with the exception's class name
            // as the error and closes this screen.
            e.printStackTrace();
            // TODO get a proper message from the fail
            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
            intent.putExtra("error", e.getClass().getSimpleName());
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onSuccess(JSONObject json) {
        Log.i("MainActivity", "onSuccess JSONObject: " + json.names());
        // Once this screen is finishing, late responses are dropped and nothing more is stored.
        if (isFinishing()) {
            return;
        }
        processExtractedData(json);
    }

    /**
     * A failure of any one download request opens the home screen with the raw response and closes
     * this screen. Responses that arrive once it is closing are ignored.
     */
    @Override
    public void onFail(String error) {
        Log.i("MainActivity", "onFail: " + error);
        if (isFinishing()) {
            return;
        }
        // TODO get a proper message from the fail
        Intent intent = new Intent(MainActivity.this, HomeActivity.class);
        intent.putExtra("error", error);
        startActivity(intent);
        finish();
    }

    /**
     * Each downloaded patient is marked as uploaded and synced, then written both as a row and as
     * a reference entry. Equipments and sessions below follow the same rule.
     */
    private void storePatients(ArrayList<Patient> patientList) throws JSONException {
        for (Patient p : patientList) {
            p.setUploadState(1);
            // TODO Process this for updates
            p.setSyncState(1);
            mDbHelper.createPatient(p);
            // save reference store for patient
            mDbHelper.createPatientReference(p);
        }
    }

    private void storeEquipments(ArrayList<Equipment> list) throws JSONException {
        for (Equipment e : list) {
            e.setUploadState(1);
            // TODO Process this for updates
            e.setSyncState(1);
            mDbHelper.createEquipment(e);
            // save reference store for equipment
            mDbHelper.createEquipmentReference(e);
        }
    }

    private void storeSessions(ArrayList<Session> list) throws JSONException {
        for (Session s : list) {
            s.setUploadState(1);
            // TODO Process this for updates
            s.setSyncState(1);
            mDbHelper.createSession(s);
            // save reference store for session
            mDbHelper.createSessionReference(s);
        }
    }

    /**
     * Evaluations also get their equipment and patient upload states set to 1. This method
     * declares no JSONException.
     */
    private void storeEvaluations(ArrayList<Evaluation> list) {
        for (Evaluation e : list) {
            e.setSyncState(1);
            e.setUploadState(1);
            e.setEquipmentUploadState(1);
            e.setPatientUploadState(1);
            mDbHelper.createEvaluation(e);
            mDbHelper.createEvaluationReference(e);
        }
    }

    /**
     * Home opens, with no extras, only when the total is exactly 4. A fifth completion, such as a
     * further empty page, gives 5 and opens nothing.
     */
    private void allDataRetrieved() {
        int retrieved = mEmptyTypes + (mPatientDataRetrieved ? 1 : 0) + (mEvaluationDataRetrieved ? 1 : 0)
                + (mEquipmentDataRetrieved ? 1 : 0) + (mSessionDataRetrieved ? 1 : 0);
        if (retrieved == 4) {
            Intent intent = new Intent(MainActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
