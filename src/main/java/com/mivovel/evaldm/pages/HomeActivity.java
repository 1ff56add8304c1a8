/*
 * Home screen that keeps a current patient, a current piece of equipment, a session and an
 * evaluation, shows each in its own panel, and runs an evaluation from start to upload. The user
 * picks or edits a patient or equipment in other activities started for result, and
 * onActivityResult copies each returned JSON model into the fields and into EvalDMApplication. A
 * finished evaluation (request 40) gets an offline session and then a sync chain: CloudData, then
 * SyncPatients, SyncEquipments, SyncSessions and SyncEvaluations. Each step reports back through
 * an OnFinishListener tag string. The center footer button's integer tag holds the screen's mode:
 * 20 starts an evaluation, 10 marks an upload in progress or done, and 11 (TAG_UNUPLOADED) retries
 * a failed upload. Alongside this, user data is pulled through EvalDMAppAPI, with token refreshes
 * on auth failure.
 */
package com.mivovel.evaldm.pages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivovel.dmengine.DMEngineInterface;
import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.MainActivity;
import com.mivovel.evaldm.R;
import com.mivovel.evaldm.fragments.OkCancelDialogFragment;
import com.mivovel.evaldm.fragments.SubscriptionFragment;
import com.mivovel.evaldm.fragments.TreadmillSettingsFragment;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnFinishListener;
import com.mivovel.evaldm.models.Activity;
import com.mivovel.evaldm.models.App;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.models.Session;
import com.mivovel.evaldm.models.User;
import com.mivovel.evaldm.utils.CloudData;
import com.mivovel.evaldm.utils.EvalDMAppAPI;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.JSONParser;
import com.mivovel.evaldm.utils.SyncEquipments;
import com.mivovel.evaldm.utils.SyncEvaluations;
import com.mivovel.evaldm.utils.SyncPatients;
import com.mivovel.evaldm.utils.SyncSessions;
import com.mivovel.evaldm.utils.Tools;
import com.mivovel.evaldm.utils.UploadProgressAnimation;
import com.android.volley.AuthFailureError;
import com.google.gson.Gson;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for drawer items, clicks, long clicks and OnAPIListener, so
 * onSuccess/onFail below receive only the getUsers and refreshToken requests made with `this`; the
 * version check in checkUpdates uses its own anonymous listener.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, View.OnLongClickListener, OnAPIListener {

    private EvalDMApplication mApplication;
    private EvalDMDatabaseHelper mDbHelper;
    /**
     * Rebuilt by each invokeSyncPreparations call while online; beginSync and the sync listener
     * read its patient, equipment, session and evaluation lists.
     */
    private CloudData mCloudData;

    private DrawerLayout mDrawerLayout;
    /**
     * Its tag is an autoboxed int (20, 10 or TAG_UNUPLOADED) that onClick reads to decide what a
     * tap does, and its enabled state is controlled by enableEvaluation and the reset methods.
     */
    private ImageButton mButtonFooterCenter;

    private RelativeLayout mRelativeClient, mRelativeEquipment;
    private LinearLayout mLinearEvaluationInfo;
    private ImageView mEvaluationImage, mPatientImage, mEquipmentImage;
    private TextView mEvaluationMETs, mEvaluationPercentile, mEvaluationHealth, mEvalHealthMETs, mWaitingData,
            mPatientName, mPatientAge, mPatientCondition, mPatientEstimatedMET, mEquipmentName, mEquipmentMinHeight, mEquipmentMaxHeight;

    /**
     * These four are mirrored into EvalDMApplication with setCurrent*; sync steps update the
     * application copies, and the sync listener copies them back after upload-success tags.
     */
    private Patient mPatient;
    private Equipment mEquipment;
    private Session mSession;
    private Evaluation mEvaluation;

    /**
     * Footer tag meaning the shown evaluation is not uploaded; tapping the button in this state
     * calls invokeSyncPreparations(14) to retry.
     */
    private final int TAG_UNUPLOADED = 11;
    /**
     * mEvaluationUploadTag is 13 for a freshly finished evaluation, which must be written locally
     * during sync, or 14 for a retry of an existing one. mCountReAuthentication is only ever
     * incremented, so onFail triggers at most three token refreshes over the activity's life.
     */
    private int mEvaluationUploadTag, mCountReAuthentication;
    /**
     * Set by beginSync and cleared at the top of every sync listener callback, so beginSync cannot
     * start a second chain while the first has not reported back.
     */
    private boolean mIsCurrentlySyncing = false;
    /**
     * Set and cleared only by showUploadCloud; while true, back, drawer navigation, list/edit
     * screens and the reset menu are all ignored.
     */
    private boolean mIsUploading = false;
    /**
     * True from each user request until a "results" response arrives or the timer is stopped; the
     * timer task skips a tick while it is true.
     */
    private boolean mIsPullingUserData = false;

    private Gson mGson;

    private Timer mUserPullTimer;
    private TimerTask mUserPullTimerTask;
    private ProgressBar mProgressBarUpload;

    private UploadProgressAnimation mProgressBarAnimation;
    /**
     * Only ever set to 21 (by pullUserInformationUpdates), and onSuccess acts only on that value.
     */
    private int mRequestTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views, and initViews must run before
        // anything below touches a view field.
        setContentView(R.layout.activity_home);

        mApplication = EvalDMApplication.getInstance();
        mDbHelper = mApplication.getDatabaseHelper();

        initViews();
        mGson = new Gson();

        // Asynchronous; its result may arrive after the rest of onCreate has run.
        checkUpdates();

        // The launching intent carries either an "error" string, shown in a style-1 non-cancelable
        // dialog, or an "evaluation" JSON to restore; with neither extra, all panels keep their
        // unset state from initViews.
        if (getIntent().hasExtra("error")) {
            String error = getIntent().getStringExtra("error");
            String errorMessage = getString(R.string.gathering_data_error);
            showErrorPopup(error, errorMessage, 1);

        } else if (getIntent().hasExtra("evaluation")) {
            // Gson returns null for a null string, which the check below covers.
            mEvaluation = mGson.fromJson(getIntent().getStringExtra("evaluation"), Evaluation.class);
            if (mEvaluation != null) {
                mApplication.setCurrentEvaluation(mEvaluation);

                int patientID = mEvaluation.getPatient();
                // Patients and equipment are looked up by id together with their upload state, so
                // the evaluation's stored upload state must match the local record.
                mPatient = mDbHelper.getPatient(patientID, mEvaluation.getPatientUploadState());
                mApplication.setCurrentPatient(mPatient);

                mEquipment = mDbHelper.getEquipment(mEvaluation.getEquipment(), mEvaluation.getEquipmentUploadState());

                Log.i("HomeActivity", "Evaluation Equipment: " + mEvaluation.getEquipment() + " Evaluation upload state: " + mEvaluation.getEquipmentUploadState() + " Evaluation Id: " + mEvaluation.getEvaluationId());

                // For an evaluation not yet uploaded (state 0), its activities are reloaded from
                // the local activity table and attached as protocols, so the evaluation carries
                // them if it is later uploaded again.
                if (mEvaluation.getUploadState() == 0) {
                    mEvaluation.setProtocols(mDbHelper.getActivities(mEvaluation.getEvaluationId()));
                    Log.i("HomeActivity", "Evaluation " + mEvaluation.getEvaluationId() + " has " + mEvaluation.getProtocols().size() + " activities");
                }

                mApplication.setCurrentEquipment(mEquipment);

                // A session not found locally leaves mSession at its previous value, which is null
                // on a fresh activity.
                Session session = mDbHelper.getSession(mEvaluation.getSessionId(), mEvaluation.getSessionUploadState());
                if (session != null) {
                    mSession = session;
                }

                if (mPatient != null) {
                    setClientProfile();

                    // The health MET is filled in from the engine when missing or negative, for
                    // example 0 or -1; this needs a patient, so with no patient it stays as
                    // stored.
                    if (mEvaluation.getHealthMET() <= 0) {
                        float healthMET = DMEngineInterface.capaAerobie_GetHealthMET(mPatient);
                        mEvaluation.setHealthMET(healthMET);
                    }
                }

                if (mEquipment != null) {
                    setEquipmentProfile();
                }

                // Chooses between the result view (upload state 1) and the not-uploaded view, and
                // sets the footer tag to 10 or TAG_UNUPLOADED.
                setEvaluation();
            }
        }

        mApplication.setIsLoggingOut(false);
        Log.i("HomeActivity", "onCreate");

        // Starts one user pull right away; the repeating pull runs only when
        // startTimedUserDataPulling(true) is called.
        pullUserInformationUpdates();
    }

    private void checkUpdates() {
        EvalDMAppAPI.checkAppVersion(new OnAPIListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                Log.i("HomeActivity", "APP Version JSONObject onSuccess: " + jsonResponse);
                try {
                    App latestApp = JSONParser.parseLatestApp(jsonResponse);
                    if (latestApp != null) {
                        // Kept in the application so the onFail branch below can still compare
                        // against the last known version.
                        mApplication.setAppUpdateReference(latestApp);
                        if ( Tools.isHasUpdate(latestApp)) {
                            Tools.showUpdatePopup(latestApp, getSupportFragmentManager(), HomeActivity.this);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String response) {
                Log.i("HomeActivity", "APP Version onFail: " + response);
                App latestApp = mApplication.getAppUpdateReference();
                if (latestApp != null) {
                    // Used only when the version check fails. The stored version is compared as on
                    // success, by Tools.isHasUpdate.
                    if (Tools.isHasUpdate(latestApp)) {
                        Tools.showUpdatePopup(latestApp, getSupportFragmentManager(), HomeActivity.this);
                    }
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("HomeActivity", "requestCode: " + requestCode + " result code: " + resultCode);
        // A cancelled or failed result leaves every field and panel as it was.
        if (resultCode == RESULT_OK) {

            // Request codes: 10 patient list, 20 equipment list or equipment edit, 30 evaluation
            // list, 40 evaluation player, 50 patient edit.
            switch (requestCode) {
                case 10:
                    mPatient = mGson.fromJson(data.getStringExtra("patient"), Patient.class);
                    mApplication.setCurrentPatient(mPatient);

                    // The patient's latest evaluation becomes current in the application, but
                    // resetEvaluation below clears the results panel, so it is not displayed.
                    mEvaluation = mDbHelper.getLatestEvaluation(mPatient.getPatientId());
                    mApplication.setCurrentEvaluation(mEvaluation);

                    // Re-stores the unchanged equipment, so the application holds the same pair
                    // the screen shows.
                    mApplication.setCurrentEquipment(mEquipment);
                    setClientProfile();

                    resetEvaluation();

                    // Leaves the footer in start-evaluation mode (tag 20) for the newly chosen
                    // patient.
                    mButtonFooterCenter.setImageResource(R.drawable.button_work);
                    mButtonFooterCenter.setTag(20);
                    break;

                case 20:
                    // Used both for a pick from the equipment list and for a return from the
                    // equipment edit screen opened by a long click.
                    mEquipment = mGson.fromJson(data.getStringExtra("equipment"), Equipment.class);
                    mApplication.setCurrentEquipment(mEquipment);
                    setEquipmentProfile();
                    // A new equipment invalidates the shown result, so the evaluation panel goes
                    // back to waiting and the footer tag to 20.
                    resetEvaluation();
                    break;

                case 30:
                    // Restores an evaluation chosen from the list in the same way onCreate
                    // restores one passed in the intent.
                    mEvaluation = mGson.fromJson(data.getStringExtra("evaluation"), Evaluation.class);
                    mApplication.setCurrentEvaluation(mEvaluation);

                    int patientID = mEvaluation.getPatient();
                    mPatient = mDbHelper.getPatient(patientID, mEvaluation.getPatientUploadState());
                    mApplication.setCurrentPatient(mPatient);

                    mEquipment = mDbHelper.getEquipment(mEvaluation.getEquipment(), mEvaluation.getEquipmentUploadState());

                    if (mEvaluation.getUploadState() == 0) {
                        mEvaluation.setProtocols(mDbHelper.getActivities(mEvaluation.getEvaluationId()));
                        Log.i("HomeActivity", "Evaluation " + mEvaluation.getEvaluationId() + " has " + mEvaluation.getProtocols().size() + " activities");
                    }

                    mApplication.setCurrentEquipment(mEquipment);

                    // Here the health MET is recomputed only when it is exactly zero. mPatient
                    // comes from the database and is passed to the engine as is. As in onCreate, a
                    // patient or equipment not found locally leaves its panel as it was.
                    if (mPatient != null) {
                        if (mEvaluation.getHealthMET() == 0) {
                            float healthMET = DMEngineInterface.capaAerobie_GetHealthMET(mPatient);
                            mEvaluation.setHealthMET(healthMET);
                        }

                        setClientProfile();
                    }
                    if (mEquipment != null) {
                        setEquipmentProfile();
                    }
                    setEvaluation();
                    break;

                case 40:
                    // The evaluation just recorded by EvaluationActivity; it has no local id yet,
                    // because storeEvaluationInOffline assigns one later.
                    mEvaluation = mGson.fromJson(data.getStringExtra("evaluation"), Evaluation.class);
                    mApplication.setCurrentEvaluation(mEvaluation);

                    // Offline Session
                    createAndStoreSessionOffline();
                    // A new local session is created for every finished evaluation, and the
                    // evaluation is linked to its id and upload state (0) before syncing; this
                    // needs mPatient to be non-null.
                    mEvaluation.setSessionId(mSession.getSessionId());
                    mEvaluation.setSessionUploadState(mSession.getUploadState());

                    // Refreshes the patient panel, whose estimated MET may now fall back to the
                    // latest stored evaluation.
                    setClientProfile();
                    mButtonFooterCenter.setImageResource(R.drawable.button_cloud);
                    mButtonFooterCenter.setTag(10);

                    Log.i("HomeActivity", "Request tag TAG_EVALUATIONS");
                    mWaitingData.setText(getString(R.string.result_cloud));

                    // Tag 13 makes the evaluation get written locally: right away if offline, or
                    // once sessions are synced if online.
                    invokeSyncPreparations(13);
                    break;

                case 50:
                    // A patient edited from the long-click screen replaces the current one, and
                    // any shown result is cleared.
                    mPatient = mGson.fromJson(data.getStringExtra("patient"), Patient.class);
                    mApplication.setCurrentPatient(mPatient);
                    setClientProfile();

                    resetEvaluation();

                    mButtonFooterCenter.setImageResource(R.drawable.button_work);
                    mButtonFooterCenter.setTag(20);
                    break;
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem) {

        menuItem.setChecked(true);
        // The drawer is closed first; the chosen screen opens 250 ms later.
        mDrawerLayout.closeDrawer(GravityCompat.START);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // mIsUploading is checked when the delayed runnable runs, not when the item was
                // tapped.
                if (!mIsUploading) {
                    switch (menuItem.getItemId()) {

                        case R.id.drawer_item_user:
                            Intent intentUser = new Intent(HomeActivity.this, UserActivity.class);
                            startActivity(intentUser);
                            break;

                        case R.id.drawer_item_accessories:
                            Intent intentConnected = new Intent(HomeActivity.this, ConnectedActivity.class);
                            startActivity(intentConnected);
                            break;

                        case R.id.drawer_item_about:
                            Intent intentAbout = new Intent(HomeActivity.this, AboutActivity.class);
                            startActivity(intentAbout);
                            break;

                    }
                }
            }
        }, 250);
        // Returning true keeps the tapped item shown as selected.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.button_footer_left:
                // Three rows: reset patient, equipment and evaluation; reset only the evaluation;
                // or cancel, which at index 2 matches neither branch and only dismisses.
                String[] arrMenus = {getString(R.string.renew_session_from_scratch), getString(R.string.renew_session_from_one), getString(R.string.dialog_cancel)};
                ArrayAdapter arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, arrMenus);

                DialogPlus dialogPlus = DialogPlus.newDialog(HomeActivity.this)
                        .setAdapter(arrayAdapter)
                        .setCancelable(true)
                        .setHeader(R.layout.header_menu)
                        .setOnItemClickListener(new OnItemClickListener() {
                            @Override
                            public void onItemClick(DialogPlus dialogPlus, Object o, View view, int position) {
                                if (!mIsUploading) {
                                    // DialogPlus counts rows after its header: 0 is the first item.
                                    if (position == 0) {
                                        resetAll();
                                    } else if (position == 1) {
                                        resetEvaluation();
                                    }
                                }
                                // The dialog is dismissed whether or not a reset ran, so a choice
                                // made during an upload is dropped without notice.
                                dialogPlus.dismiss();
                            }
                        }).create();
                dialogPlus.show();

                break;

            case R.id.button_footer_center:
                // The tag was stored with setTag(int), so this cast unboxes an Integer; tag 10
                // (uploading or uploaded) matches neither branch and a tap does nothing.
                int tag = (int) mButtonFooterCenter.getTag();
                if (tag == 20) {

                    // The pull is asynchronous, so getUser below reads the user row already in the
                    // database, not the result of this request.
                    pullUserInformationUpdates();
                    User user = mDbHelper.getUser();
                    // When Tools.isValidSubscription returns true the subscription popup opens;
                    // otherwise only a log line is written.
                    if ( Tools.isValidSubscription(user.getCurrentDate(), user.getEnd())) {
                        showSubscriptionPopup();
                    } else {
                        Log.i("HomeActivity", "Subscription already end!");
                    }

                } else if (tag == TAG_UNUPLOADED) {

                    Log.i("HomeActivity", "Upload evaluation: " + mEvaluation.getEvaluationId() + " " + mEvaluation.getUploadState());
                    // A retry of an existing local evaluation uses tag 14, so the sync chain does
                    // not store it again.
                    invokeSyncPreparations(14);
                }
                break;

            case R.id.relative_client_profile:
                if (!mIsUploading) {
                    Intent intentPatient = new Intent(HomeActivity.this, PatientListActivity.class);
                    // Request code 10; the picked patient comes back in onActivityResult.
                    startActivityForResult(intentPatient, 10);
                }
                break;

            case R.id.relative_equipment:
                if (!mIsUploading) {
                    Intent intentEquipment = new Intent(HomeActivity.this, EquipmentListActivity.class);
                    startActivityForResult(intentEquipment, 20);
                }
                break;

            case R.id.relative_evaluation:
                if (!mIsUploading) {
                    Intent intentEvaluationList = new Intent(HomeActivity.this, EvaluationListActivity.class);
                    startActivityForResult(intentEvaluationList, 30);
                }
                break;

            case R.id.button_toolbar_left:
                // The settings button on the toolbar toggles the drawer.
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawers();
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while an upload is shown; otherwise the activity finishes.
        if (!mIsUploading) {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Puts the screen into upload mode, then either builds a CloudData that starts the sync chain
     * or, without network, shows the not-uploaded state at once.
     */
    private void invokeSyncPreparations(int syncTag) {
        mButtonFooterCenter.setImageResource(R.drawable.button_cloud);
        mButtonFooterCenter.setTag(10);

        showUploadCloud(true);
        mWaitingData.setText(getString(R.string.result_cloud));
        mEvaluationUploadTag = syncTag;
        // The cloud tables are cleared before a new CloudData is built for this sync.
        mDbHelper.clearCloudTables();

        if (Tools.networkAvailable(this)) {
            Log.i("HomeActivity", "network available so begin syncing evaluation");
            // CloudData reports to the sync listener, and its "CloudData" tag calls beginSync.
            mCloudData = new CloudData(getSyncListener());
        } else {
            // Offline path: the same end state as setEvaluation's not-uploaded branch, with
            // waiting text "server unreachable" and footer tag TAG_UNUPLOADED.
            resetEvaluation();
            mWaitingData.setText(getString(R.string.server_unreachable));
            mButtonFooterCenter.setImageResource(R.drawable.cloud_disabled_w);
            mButtonFooterCenter.setTag(TAG_UNUPLOADED);

            // A new evaluation (13) is still saved locally with the offline session from request
            // 40, so it can be retried later.
            if (syncTag == 13) {
                storeEvaluationInOffline();
            }
            // Clears mIsUploading so navigation works again.
            showUploadCloud(false);
        }
    }

    private void beginSync() {
        // The flag was just cleared by the "CloudData" callback, so it is set again here for the
        // rest of the chain.
        if (!mIsCurrentlySyncing) {
            mIsCurrentlySyncing = true;

            Log.i("HomeActivity", "Cloud Patients: " + mCloudData.getPatients());
            Log.i("HomeActivity", "Cloud Equipments: " + mCloudData.getEquipments());
            Log.i("HomeActivity", "Cloud Evaluations: " + mCloudData.getEvaluations());

            // prepareSync runs only for tables whose cloud list is not empty.
            if (!mCloudData.getEquipments().isEmpty()) {
                mDbHelper.prepareSync("equipment");
                Log.i("HomeActivity", "Equipment table ready to sync!");
            }
            if (!mCloudData.getPatients().isEmpty()) {
                mDbHelper.prepareSync("patient");
                Log.i("HomeActivity", "Patient table ready to sync!");
            }

            // First link of the chain; each Sync* step ends in a listener tag that starts the next
            // one.
            new SyncPatients(mPatient, mCloudData.getPatients(), getSyncListener());
        }
    }

    /**
     * Returns a new listener on each call, but all of them act on this activity's shared fields.
     * Order: CloudData, SyncPatients, SyncEquipments, SyncSessions, SyncEvaluations, ending in
     * "NewEvalSuccess" or "NewEvalFail"; an upload-success tag and its plain tag both lead to the
     * next step.
     */
    private OnFinishListener getSyncListener() {
        return new OnFinishListener() {
            @Override
            public void onFinish(String tag) {
                Log.i("HomeActivity", "Done Sync on " + tag);
                // Cleared before any case runs, so every reported tag counts as the end of a sync
                // step.
                mIsCurrentlySyncing = false;

                switch (tag) {

                    // Both endings reload the evaluation from the application; setEvaluation then
                    // shows results for upload state 1, and the not-uploaded view otherwise.
                    case "NewEvalFail":
                        mEvaluation = mApplication.getCurrentEvaluation();
                        showUploadCloud(false);
                        setEvaluation();
                        pullUserInformationUpdates();
                        break;

                    case "NewEvalSuccess":
                        mEvaluation = mApplication.getCurrentEvaluation();
                        showUploadCloud(false);
                        setEvaluation();
                        pullUserInformationUpdates();
                        break;

                    case "CloudData":
                        beginSync();
                        break;

                    case "SyncPatients":
                        new SyncEquipments(mEquipment, mCloudData.getEquipments(), getSyncListener());
                        break;

                    case "patient_upload_success":
                        // The patient has a new id and upload state after upload, so the
                        // evaluation is relinked to it before the chain goes on.
                        mPatient = mApplication.getCurrentPatient();

                        mEvaluation.setPatient(mPatient.getPatientId());
                        mEvaluation.setPatientUploadState(mPatient.getUploadState());

                        new SyncEquipments(mEquipment, mCloudData.getEquipments(), getSyncListener());
                        break;

                    // Only refreshes the panel; this tag does not start the next step.
                    case "patient_synced":
                        mPatient = mApplication.getCurrentPatient();
                        setClientProfile();
                        break;

                    case "SyncEquipments":
                        new SyncSessions(mSession, mCloudData.getSessions(), getSyncListener());
                        break;

                    case "equipment_upload_success":
                        // Same relinking as for the patient, this time for the equipment's new id
                        // and upload state.
                        mEquipment = mApplication.getCurrentEquipment();
                        mEvaluation.setEquipment(mEquipment.getEquipmentId());
                        mEvaluation.setEquipmentUploadState(mEquipment.getUploadState());

                        new SyncSessions(mSession, mCloudData.getSessions(), getSyncListener());
                        break;

                    case "equipment_synced":
                        mEquipment = mApplication.getCurrentEquipment();
                        setEquipmentProfile();
                        break;

                    case "SyncSessions":
                        // For a new evaluation, the local rows are written before SyncEvaluations
                        // runs, so the evaluation has its local id and stored activities.
                        if (mEvaluationUploadTag == 13) {
                            storeEvaluationInOffline();
                        }
                        new SyncEvaluations(mEvaluation, mCloudData.getEvaluations(), getSyncListener());
                        break;

                    case "session_upload_success":
                        mSession = mApplication.getCurrentSession();
                        // The evaluation takes the uploaded session's id and state before it is
                        // stored, so the local row points at the uploaded session.
                        mEvaluation.setSessionId(mSession.getSessionId());
                        mEvaluation.setSessionUploadState(mSession.getUploadState());
                        if (mEvaluationUploadTag == 13) {
                            storeEvaluationInOffline();
                        }

                        new SyncEvaluations(mEvaluation, mCloudData.getEvaluations(), getSyncListener());
                        break;

                    default:
                        break;
                }
            }
        };
    }

    private void showUploadCloud(boolean show) {
        if (show) {
            mIsUploading = true;

            // Show upload progress
            if (mProgressBarUpload.getAnimation() == null) {
                mProgressBarUpload.setVisibility(View.VISIBLE);
                mProgressBarUpload.setAnimation(mProgressBarAnimation);
            }
        } else {
            mIsUploading = false;

            // The progress bar is null-checked only on the hide path.
            if (mProgressBarUpload != null) {
                mProgressBarUpload.setVisibility(View.GONE);
                mProgressBarUpload.clearAnimation();
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Intent intent;
        String model;
        switch (view.getId()) {

            case R.id.relative_client_profile:
                if (!mIsUploading) {
                    // The tag is "set" only after setClientProfile, so a long click on an empty
                    // panel falls through and returns false.
                    if (mRelativeClient.getTag().equals("set")) {
                        intent = new Intent(HomeActivity.this, PatientCreateActivity.class);
                        model = mGson.toJson(mPatient);
                        intent.putExtra("editDetails", true);
                        intent.putExtra("patient", model);
                        // Request 50 brings the edited patient back through onActivityResult.
                        startActivityForResult(intent, 50);
                        return true;
                    }
                }
                break;

            case R.id.relative_equipment:
                if (!mIsUploading) {
                    if (mRelativeEquipment.getTag().equals("set")) {
                        intent = new Intent(HomeActivity.this, EquipmentV3Activity.class);
                        model = mGson.toJson(mEquipment);
                        intent.putExtra("editDetails", true);
                        intent.putExtra("equipment", model);
                        // The edit uses request 20, so the edited equipment is handled exactly
                        // like one picked from the list.
                        startActivityForResult(intent, 20);
                        return true;
                    }
                }
                break;

            default:
                break;
        }

        // Returning false leaves the event unconsumed for any other handling.
        return false;
    }

    private void initViews() {
        mDrawerLayout = findViewById(R.id.drawer_layout);

        RelativeLayout relativeEvaluation = findViewById(R.id.relative_evaluation);
        relativeEvaluation.setOnClickListener(this);

        mLinearEvaluationInfo = findViewById(R.id.linear_evaluation_info);
        mEvaluationImage = findViewById(R.id.image_view_evaluation);
        mEvaluationMETs = findViewById(R.id.textview_evaluation_met_value);
        mEvaluationPercentile = findViewById(R.id.textview_evaluation_percentile_value);
        mEvaluationHealth = findViewById(R.id.textview_evaluation_health_value);
        mEvalHealthMETs = findViewById(R.id.textview_evaluation_health_mets);
        mWaitingData = findViewById(R.id.textview_evaluation_waiting);

        mRelativeClient = findViewById(R.id.relative_client_profile);
        // onLongClick compares these tags with "set"; the profile setters and reset methods switch
        // them.
        mRelativeClient.setTag("unset");
        mRelativeClient.setOnLongClickListener(this);

        mPatientImage = findViewById(R.id.image_view_client);
        mPatientName = findViewById(R.id.textview_client_name);
        mPatientAge = findViewById(R.id.textview_client_age);
        mPatientCondition = findViewById(R.id.textview_client_condition);
        mPatientEstimatedMET = findViewById(R.id.textview_client_met);

        mRelativeEquipment = findViewById(R.id.relative_equipment);
        mRelativeEquipment.setTag("unset");
        mRelativeEquipment.setOnLongClickListener(this);

        mEquipmentImage = findViewById(R.id.image_view_equipment);
        mEquipmentName = findViewById(R.id.textview_equipment);
        mEquipmentMaxHeight = findViewById(R.id.textview_height_max);
        mEquipmentMinHeight = findViewById(R.id.textview_height_min);

        Toolbar toolbar = findViewById(R.id.navigation_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        ImageButton buttonToolBar = toolbar.findViewById(R.id.button_toolbar_left);
        buttonToolBar.setImageResource(R.drawable.button_settings);
        buttonToolBar.setVisibility(View.VISIBLE);
        buttonToolBar.setOnClickListener(this);

        ImageView toolbarImageTitle = findViewById(R.id.image_toolbar_title);
        toolbarImageTitle.setVisibility(View.VISIBLE);

        NavigationView navigationView = findViewById(R.id.navigation_view);
        RelativeLayout relativeFooter = findViewById(R.id.relative_footer);
        ImageButton buttonFooterLeft = relativeFooter.findViewById(R.id.button_footer_left);

        buttonFooterLeft.setImageResource(R.drawable.button_add);
        buttonFooterLeft.setOnClickListener(this);
        buttonFooterLeft.setVisibility(View.VISIBLE);

        mButtonFooterCenter = relativeFooter.findViewById(R.id.button_footer_center);
        // Disabled until enableEvaluation sees both a patient and a valid equipment.
        mButtonFooterCenter.setEnabled(false);
        mButtonFooterCenter.setImageResource(R.drawable.button_work);
        mButtonFooterCenter.setTag(20);
        mButtonFooterCenter.setOnClickListener(this);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mRelativeClient.setOnClickListener(this);
        mRelativeEquipment.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(this);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.open, R.string.close);
        mDrawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();

        mProgressBarUpload = findViewById(R.id.progress_upload);
        // The progress animation runs from 0 to 99 over 750 ms and then restarts forever, until
        // showUploadCloud(false) clears it.
        mProgressBarAnimation = new UploadProgressAnimation(mProgressBarUpload, 0, 99);
        mProgressBarAnimation.setDuration(750);
        mProgressBarAnimation.setRepeatCount(Animation.INFINITE);
        mProgressBarAnimation.setRepeatMode(Animation.RESTART);
    }

    @Override
    public void onSuccess(JSONObject jsonResponse) {
        Log.i("HomeActivity", "On Success JSONObject: " + jsonResponse.names());

        if (mRequestTag == 21) {
            if (jsonResponse.has("results")) {
                try {
                    // Only the first parsed user is written to the local database.
                    User user = JSONParser.parseUsers(jsonResponse).get(0);
                    mDbHelper.updateUser(user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Cleared only on the results path, which lets the timer issue its next pull.
                mIsPullingUserData = false;

            } else {
                try {
                    // After new token credentials are saved, the user pull is issued again.
                    mApplication.saveTokenCredentials(jsonResponse);
                    pullUserInformationUpdates();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFail(String response) {
        Log.i("HomeActivity", "onFail: " + response);
        
        // Only a failure whose response string equals "AuthFailureError" triggers a refresh; other
        // failures are only logged. With the count at 0, 1 and 2, three refreshes are allowed.
        if (response.equalsIgnoreCase(AuthFailureError.class.getSimpleName())) {
            if (mCountReAuthentication < 3) {
                reAuthenticate();
            }
        }
    }

    /**
     * Called from onCreate, a footer tap, the end of sync, a token refresh and the timer; a pull
     * is issued on each call.
     */
    private void pullUserInformationUpdates() {
        mIsPullingUserData = true;
        mRequestTag = 21;
        EvalDMAppAPI.getUsers(this);
    }

    public void startTimedUserDataPulling(boolean start) {

        if (start) {
            if (mUserPullTimerTask == null) {
                initializeUserTimerTask();
            }

            if (mUserPullTimer == null) {
                mUserPullTimer = new Timer();
            }
            // Runs immediately and then every 3000 ms on the Timer's own background thread.
            mUserPullTimer.schedule(mUserPullTimerTask, 0, 3000); // 3 seconds interval

            Log.i("HomeActivity", "Pulling user data started!");
        } else {
            // A cancelled Timer or TimerTask cannot be scheduled again, so both are nulled and a
            // new pair is created on the next start.
            if (mUserPullTimerTask != null) {
                mUserPullTimerTask.cancel();
                mUserPullTimerTask = null;
            }

            if (mUserPullTimer != null) {
                mUserPullTimer.cancel();
                mUserPullTimer = null;
            }

            // Without this, a pull still marked in flight would make the next timer's ticks skip.
            mIsPullingUserData = false;
            Log.i("HomeActivity", "User pulling timers stopped!");
        }
    }

    private void initializeUserTimerTask() {
        mUserPullTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, not the main thread; ticks are skipped while a pull is
                // still pending.
                if (!mIsPullingUserData) {
                    Log.i("HomeActivity", "Timer pull user from server...");
                    pullUserInformationUpdates();
                } else {
                    Log.i("HomeActivity", "User data pulling is still on going...");
                }
            }
        };
    }

    private void reAuthenticate() {
        Log.i("HomeActivity", "mCountReAuthentication" + mCountReAuthentication);
        EvalDMAppAPI.refreshToken(this);
        // Counted after the request is sent; onFail stops calling this once the count reaches 3.
        mCountReAuthentication++;
    }

    private void createAndStoreSessionOffline() {
        mSession = new Session();
        // The session is named after the patient's first name, so mPatient must not be null here.
        mSession.setName(mPatient.getFirstName());
        mSession.setDate(Tools.getCurrentDate());
        mSession.setCreator(mDbHelper.getCreator());
        mSession.setUploadState(0);
        mSession.setSyncState(4);
        // The local id is one past the highest stored id, for example latest 7 gives 8; the
        // session row and its reference row are both written.
        mSession.setSessionId(mDbHelper.getLatestSessionID() + 1);
        mDbHelper.createSession(mSession);
        mDbHelper.createSessionReference(mSession);

        Log.i("HomeActivity", "session " + mSession.getSessionId() + " stored offline");
    }

    private void storeEvaluationInOffline() {
        // Same rule as sessions: highest stored evaluation id + 1, for example 41 gives 42.
        int evaluationOfflineId = mDbHelper.getLatestEvaluationID() + 1;

        mEvaluation.setEvaluationId(evaluationOfflineId);
        mEvaluation.setSyncState(4);
        mEvaluation.setUploadState(0);
        // Records the current upload state of the equipment, patient and session it points to; all
        // three must be non-null.
        mEvaluation.setEquipmentUploadState(mEquipment.getUploadState());
        mEvaluation.setPatientUploadState(mPatient.getUploadState());
        mEvaluation.setSessionUploadState(mSession.getUploadState());

        mDbHelper.createEvaluation(mEvaluation);
        mDbHelper.createEvaluationReference(mEvaluation);

        Log.i("HomeActivity", "evaluation " + mEvaluation.getEvaluationId() + " stored offline");

        // Activities are written after the evaluation so each one can take its new id.
        storeActivitiesInOffline();
    }

    private void storeActivitiesInOffline() {
        // Activity ids continue from the highest stored one: with latest 20 and three protocols,
        // the ids are 21, 22 and 23.
        int latestActivityId = mDbHelper.getLatestActivityID();
        ArrayList<Activity> offlineActivities = mEvaluation.getProtocols();

        for (int i = 0; i < offlineActivities.size(); i++) {
            Activity activity = offlineActivities.get(i);

            latestActivityId += 1;
            activity.setActivityId(latestActivityId);

            // Session Id
            activity.setSession(mEvaluation.getSessionId());
            mEvaluation.getProtocols().get(i).setSession(mEvaluation.getSessionId());

            // Evaluation Id
            activity.setEvaluation(mEvaluation.getEvaluationId());

            // Always 0 here, because storeEvaluationInOffline sets it just before this runs.
            activity.setEvaluationUploadState(mEvaluation.getUploadState());
            activity.setUploadState(0);
            mDbHelper.createActivity(activity);
        }
    }

    private void setClientProfile() {
        // Enables the long-click edit for this panel.
        mRelativeClient.setTag("set");
        mPatientName.setText(mPatient.getName());

        // The age is truncated, not rounded: 34.9 is shown as 34.
        int age = (int) mPatient.getAge();
        String patientAge = age + " " + getString(R.string.client_list_years);
        mPatientAge.setText(patientAge);

        // Any gender other than "male" (ignoring case) gets the women icon.
        if (mPatient.getGender().equalsIgnoreCase("male")) {
            mPatientImage.setImageResource(R.drawable.ic_men);
        } else {
            mPatientImage.setImageResource(R.drawable.ic_women);
        }

        float estimatedMET = 0;
        float estimatedPercentile = 0;

        // If the engine throws, the percentile and MET both stay 0.
        try {
            estimatedPercentile = DMEngineInterface.estimatePercentile(mPatient);
            estimatedMET = DMEngineInterface.capaAerobie_GetMet(estimatedPercentile, mPatient);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With an engine MET of 0, the patient's latest stored evaluation supplies its estimated
        // MET; with no evaluation, 0 is shown.
        if (estimatedMET == 0) {
            Evaluation latestEvaluation = mDbHelper.getLatestEvaluation(mPatient.getPatientId());
            if (latestEvaluation != null) {
                estimatedMET = latestEvaluation.getEstimatedMET();
            }
        }

        Log.i("HomeActivity", "estimated percentile: " + estimatedPercentile);

        // Bands: below 20 very bad, 20 to under 40 bad, 40 to under 60 average, 60 to 80 inclusive
        // good, above 80 very good; 80.0 is good and 80.5 very good. A failed estimate (0) falls
        // in very bad.
        if (estimatedPercentile < 20) {
            mPatientCondition.setText(getString(R.string.health_very_bad));
        } else if (estimatedPercentile < 40) {
            mPatientCondition.setText(getString(R.string.health_bad));
        } else if (estimatedPercentile < 60) {
            mPatientCondition.setText(getString(R.string.health_average));
        } else if (estimatedPercentile <= 80) {
            mPatientCondition.setText(getString(R.string.health_good));
        } else {
            mPatientCondition.setText(getString(R.string.health_very_good));
        }

        String estimatedMETs = String.format(getString(R.string.estimated_mets), estimatedMET);
        mPatientEstimatedMET.setText(estimatedMETs);
        // The button is enabled only when the equipment panel is also set.
        enableEvaluation();
    }

    private void setEquipmentProfile() {
        mRelativeEquipment.setTag("set");
        // A name stored as the literal text "null" is replaced by the equipment kind.
        if (!mEquipment.getName().equalsIgnoreCase("null")) {
            mEquipmentName.setText(mEquipment.getName());
        } else {
            mEquipmentName.setText(mEquipment.getKind());
        }

        switch (mEquipment.getKind()) {
            case "step":
                setEquipmentStepImage();

                // For steps, fewer than one height shows the no-step text; otherwise the min and
                // max heights are formatted.
                if (mEquipment.getHeights() < 1) {
                    mEquipmentMinHeight.setText("");
                    mEquipmentMaxHeight.setText(getString(R.string.setting_details_no_step));
                } else {
                    mEquipmentMinHeight.setText(String.format(getString(R.string.height_min), mEquipment.getMinHeight()));
                    mEquipmentMaxHeight.setText(String.format(getString(R.string.height_max), mEquipment.getMaxHeight()));
                }
                
                break;

            case "step_i":
                mEquipmentImage.setImageResource(R.drawable.ic_step_i);
                mEquipmentMinHeight.setText("");
                mEquipmentMaxHeight.setText(getString(R.string.step_i_height));
                break;

            case "bike":
                mEquipmentImage.setImageResource(R.drawable.ic_bike);
                
                // An accuracy above 1 uses the plural string, and 1 or less the singular; the same
                // rule holds for bike, rower and elliptical.
                if (mEquipment.getPowerAccuracy() > 1) {
                    mEquipmentMinHeight.setText("");
                    mEquipmentMaxHeight.setText(String.format(getString(R.string.bike_accuracies), mEquipment.getPowerAccuracy()));
                } else {
                    mEquipmentMinHeight.setText("");
                    mEquipmentMaxHeight.setText(String.format(getString(R.string.bike_accuracy), mEquipment.getPowerAccuracy()));
                }

                break;

            case "rower":
                mEquipmentImage.setImageResource(R.drawable.ic_rower);

                if (mEquipment.getPowerAccuracy() > 1) {
                    mEquipmentMinHeight.setText("");
                    mEquipmentMaxHeight.setText(String.format(getString(R.string.bike_accuracies), mEquipment.getPowerAccuracy()));
                } else {
                    mEquipmentMinHeight.setText("");
                    mEquipmentMaxHeight.setText(String.format(getString(R.string.bike_accuracy), mEquipment.getPowerAccuracy()));
                }
                break;

            case "elliptical":
                mEquipmentImage.setImageResource(R.drawable.ic_elliptical);

                if (mEquipment.getPowerAccuracy() > 1) {
                    mEquipmentMinHeight.setText("");
                    mEquipmentMaxHeight.setText(String.format(getString(R.string.bike_accuracies), mEquipment.getPowerAccuracy()));
                } else {
                    mEquipmentMinHeight.setText("");
                    mEquipmentMaxHeight.setText(String.format(getString(R.string.bike_accuracy), mEquipment.getPowerAccuracy()));
                }

                break;

            // Both spellings show the stair icon and only the first height.
            case "stair":
            case "stairs":
                mEquipmentImage.setImageResource(R.drawable.ic_stair);
                if (mEquipment.getHeights() < 1) {
                    mEquipmentMinHeight.setText("");
                    mEquipmentMaxHeight.setText(getString(R.string.setting_details_no_step));
                } else {
                    mEquipmentMinHeight.setText("");
                    mEquipmentMaxHeight.setText(String.format(getString(R.string.setting_details_stair), mEquipment.getHeight1()));
                }
                break;

            case "treadmill":
                mEquipmentImage.setImageResource(R.drawable.ic_treadmill);

                String speedLabel = getString(R.string.label_speed_max);
                String inclineLabel = getString(R.string.label_incline_max);
                // For a treadmill, the min field shows the max speed and the max field the
                // incline, truncated to int, so 7.5 shows as 7.
                mEquipmentMinHeight.setText(String.format(speedLabel, mEquipment.getMaximalSpeed()));

                if (mEquipment.getMaximalIncline() > 0) {
                    mEquipmentMaxHeight.setText(String.format(inclineLabel, (int) mEquipment.getMaximalIncline()));
                } else {
                    mEquipmentMaxHeight.setText(getString(R.string.label_no_tilt));
                }
                break;

            // An unknown kind changes only the icon, and the two text fields keep their previous
            // values.
            default:
                mEquipmentImage.setImageResource(R.drawable.ic_step_unset);
                break;
        }

        enableEvaluation();
    }

    private void setEquipmentStepImage() {
        // Heights 1 to 6 have their own icons; 0, negative values and anything above 6 get the
        // "none" icon.
        switch (mEquipment.getHeights()) {
            case 1:
                mEquipmentImage.setImageResource(R.drawable.ic_step_1);
                break;

            case 2:
                mEquipmentImage.setImageResource(R.drawable.ic_step_2);
                break;

            case 3:
                mEquipmentImage.setImageResource(R.drawable.ic_step_3);
                break;

            case 4:
                mEquipmentImage.setImageResource(R.drawable.ic_step_4);
                break;

            case 5:
                mEquipmentImage.setImageResource(R.drawable.ic_step_5);
                break;

            case 6:
                mEquipmentImage.setImageResource(R.drawable.ic_step_6);
                break;

            default:
                mEquipmentImage.setImageResource(R.drawable.ic_step_none);
                break;
        }
    }

    private void enableEvaluation() {
        // With either panel unset this does nothing; the reset methods disable the button
        // themselves.
        if (mPatient != null && mEquipment != null) {

            if (Tools.isValidEquipment(mEquipment)) {
                mButtonFooterCenter.setEnabled(true);
            } else {
                mButtonFooterCenter.setEnabled(false);
            }
        }
    }

    private void setEvaluation() {
        // Upload state 1 shows the stored results; any other value shows the not-uploaded view
        // with tag TAG_UNUPLOADED.
        if (mEvaluation.getUploadState() == 1) {
            mButtonFooterCenter.setImageResource(R.drawable.button_cloud_checked);

            mLinearEvaluationInfo.setVisibility(View.VISIBLE);
            mWaitingData.setVisibility(View.GONE);

            Log.i("HomeActivity", "percentile_accuracy: " + mEvaluation.getPercentileAccuracy());

            mEvaluationImage.setImageResource(R.drawable.ic_clipboard);
            mEvaluationMETs.setText(String.format("%.1f", mEvaluation.getEvaluatedMET()));
            // The percentile accuracy sets the number of decimals: with accuracy 2, a percentile
            // of 45.678 shows as "45.68".
            mEvaluationPercentile.setText(String.format("%." + mEvaluation.getPercentileAccuracy() + "f", mEvaluation.getPercentile()));

            String healthMETPercentage = String.format("%d", mEvaluation.getHealthMETPercentage()) + "%";
            mEvaluationHealth.setText(healthMETPercentage);
            mEvalHealthMETs.setText(String.format("%.1f", mEvaluation.getHealthMET()));

            // Tag 10 makes a later center tap do nothing, since onClick handles only 20 and 11.
            mButtonFooterCenter.setTag(10);
        } else {
            resetEvaluation();
            mWaitingData.setText(getString(R.string.server_unreachable));
            mButtonFooterCenter.setImageResource(R.drawable.cloud_disabled_w);
            mButtonFooterCenter.setTag(TAG_UNUPLOADED);
        }

        // Always ends the upload display and clears mIsUploading, on both branches.
        showUploadCloud(false);
    }

    private void resetPatient() {
        mPatient = null;
        // Clears the application copy too, so other screens no longer see a current patient.
        mApplication.setCurrentPatient(null);
        mRelativeClient.setTag("unset");
        mPatientImage.setImageResource(R.drawable.ic_unset_men);
        mPatientEstimatedMET.setText("");
        mPatientName.setText(R.string.default_title);
        mPatientAge.setText("");
        mPatientCondition.setText("");

        mButtonFooterCenter.setEnabled(false);
    }

    private void resetEquipment() {
        mEquipment = null;
        mApplication.setCurrentEquipment(null);
        mRelativeEquipment.setTag("unset");
        mEquipmentImage.setImageResource(R.drawable.ic_unset_equipment);
        mEquipmentMaxHeight.setText("");
        mEquipmentMinHeight.setText("");
        mEquipmentName.setText(R.string.default_title_equipment);

        mButtonFooterCenter.setEnabled(false);
    }

    private void resetEvaluation() {
        // Only the UI is reset; mEvaluation and the application's evaluation keep their values,
        // and the button's enabled state is not changed.
        mLinearEvaluationInfo.setVisibility(View.GONE);
        mWaitingData.setVisibility(View.VISIBLE);
        mButtonFooterCenter.setImageResource(R.drawable.button_work);
        mButtonFooterCenter.setTag(20);

        mEvaluationImage.setImageResource(R.drawable.ic_unset_clipboard);
        mEvaluationMETs.setText("");
        mEvaluationPercentile.setText("");
        mEvaluationHealth.setText("");
        mEvalHealthMETs.setText("");
        mWaitingData.setText(getString(R.string.waiting_data));

    }

    private void resetAll() {
        // Clears all three panels and disables the center button.
        resetPatient();
        resetEquipment();
        resetEvaluation();
    }

    /**
     * Restarts MainActivity with the stored user as JSON and finishes this activity.
     */
    public void retryRetrievingData() {
        Gson gson = new Gson();
        String userModel = gson.toJson(mDbHelper.getUser());

        Log.i("HomeActivity", "user: " + mDbHelper.getUser());

        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("user", userModel);
        startActivity(mainIntent);
        finish();
    }

    private void showErrorPopup(String title, String message, int style) {
        // Removes any earlier "dialog" fragment in a back-stack transaction, then shows a new
        // non-cancelable dialog under the same tag, so only one stays open.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialog");

        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();

        final OkCancelDialogFragment okCancelDialogFragment = OkCancelDialogFragment.newInstance();
        okCancelDialogFragment.setDialogContent(title, message, style);
        okCancelDialogFragment.show(fragmentManager, "dialog");
        okCancelDialogFragment.setCancelable(false);
    }

    private void showSubscriptionPopup() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Same replace-then-show pattern as showErrorPopup, under the tag "SubscriptionFragment".
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SubscriptionFragment");

        if (fragment != null) {
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        FragmentManager fragmentManager = getSupportFragmentManager();

        final SubscriptionFragment subscriptionFragment = SubscriptionFragment.getInstance();
        subscriptionFragment.show(fragmentManager, "SubscriptionFragment");
    }

    public void showTreadmillPopup() {
        // Needs a non-null mEquipment. A treadmill with incline opens its settings dialog; a
        // treadmill with no incline goes straight to the player with speed -1 and incline 0; any
        // other kind uses -1 for both.
        if (mEquipment.getKind().equals("treadmill")) {
            if (mEquipment.getMaximalIncline() > 0) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("TreadmillSettings");

                if (fragment != null) {
                    fragmentTransaction.remove(fragment);
                }

                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                FragmentManager fragmentManager = getSupportFragmentManager();

                final TreadmillSettingsFragment treadmillSettingsFragment = TreadmillSettingsFragment.newInstance();
                treadmillSettingsFragment.setEquipment(mEquipment);
                treadmillSettingsFragment.show(fragmentManager, "TreadmillSettings");

            } else {
                gotoEvaluationPlayer(-1.0F, 0.0F);
            }
        } else {
            gotoEvaluationPlayer(-1.0F, -1.0F);
        }
    }

    public void gotoEvaluationPlayer(float fixedSpeed, float fixedIncline) {

        Log.i("HomeActivity", "Fixed speed: " + fixedSpeed);
        Log.i("HomeActivity", "Fixed incline: " + fixedIncline);

        Intent intentEval = new Intent(this, EvaluationActivity.class);
        // The extra keys are exactly "fixedSpeed" and "fixed_incline"; the result comes back as
        // request 40 in onActivityResult.
        intentEval.putExtra("equipment", mGson.toJson(mEquipment));
        intentEval.putExtra("fixedSpeed", fixedSpeed);
        intentEval.putExtra("fixed_incline", fixedIncline);
        startActivityForResult(intentEval, 40);
    }
}
