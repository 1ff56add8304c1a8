/*
 * Application object that keeps app-wide state behind a static instance that onCreate publishes.
 * It builds, on first use, a Volley request queue over an SSL stack fed by two raw resource
 * streams, and it creates the database helper. Login tokens, encrypted user credentials, login
 * date, base URL, the evaluation-alive flag and a Gson copy of the latest App record are persisted
 * in one private SharedPreferences file. The current patient, equipment, evaluation, session and
 * Bluetooth device are held only in memory, so they are lost when the process ends.
 */
package com.mivovel.evaldm;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

import com.mivovel.evaldm.models.App;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.models.Session;
import com.mivovel.evaldm.sslutils.SSLHttpStack;
import com.mivovel.evaldm.utils.EvalDMDatabaseHelper;
import com.mivovel.evaldm.utils.Tools;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description holds the request queue
 */

public class EvalDMApplication extends Application {
    /**
     * Stays null until the first getRequestQueue call, and is then reused.
     */
    private RequestQueue mRequestQueue;
    /**
     * Assigned in onCreate, so getInstance returns null until the Application has been created.
     */
    private static EvalDMApplication mApplication;
    private EvalDMDatabaseHelper mDbHelper;
    private SharedPreferences mSharedPref;
    private SharedPreferences.Editor mEditor;
    /**
     * Opened once in onCreate and passed to SSLHttpStack at most once, when the queue is first
     * built.
     */
    private InputStream mClientStore, mKeyStore;

    //TODO this is to know if we currently have connected LE device before launching the activity
    private boolean mIsLEConnected = false;
    //TODO check if user has just logged out
    private boolean mIsLoggedOut = false;
    /**
     * In-memory session state only, and none of it is written to SharedPreferences.
     */
    private Patient mCurrentPatient;
    private Equipment mCurrentEquipment;
    private Evaluation mCurrentEvaluation;
    private Session mCurrentSession;
    private BluetoothDevice mBluetoothDevice;

    /**
     * Preference keys. TAG_APP_UPDATE is also removed by clearTokenCredentials.
     */
    private final String TAG_BASE_URL = "base_url";
    private final String TAG_APP_UPDATE = "app_update";

    public static EvalDMApplication getInstance() {
        return mApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is set up first in onCreate, with core reporting explicitly enabled.
        Fabric.with(this, new Crashlytics.Builder()
                .core(new CrashlyticsCore.Builder()
                        .disabled(false)
                        .build())
                .build());
        mApplication = this;
        // One editor is shared by every setter below, and each setter puts
        // and then calls apply.
        mSharedPref = getSharedPreferences("pref_activity_lab", MODE_PRIVATE);
        mEditor = mSharedPref.edit();
        mEditor.apply();
        mDbHelper = new EvalDMDatabaseHelper(this);
        // The queue can be built only after these streams are opened, so getRequestQueue depends
        // on onCreate having run.
        mClientStore = getResources().openRawResource(R.raw.clientstore);
        mKeyStore = getResources().openRawResource(R.raw.keystore);
    }

    /**
     * The first call builds the queue with the SSL stack, and every later call returns that same
     * queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Volley with client and key stores
            mRequestQueue = Volley.newRequestQueue(
                    getApplicationContext(),
                    new SSLHttpStack(mClientStore, mKeyStore));
        }
        return mRequestQueue;
    }

    /**
     * This adds through getRequestQueue, so the queue is built first if it was not yet.
     */
    public <T> void addRequestQueue(Request<T> r, String tag) {
        r.setTag(tag);
        getRequestQueue().add(r);
    }

    /**
     * Same as the tagged overload, but the request keeps whatever tag it already has.
     */
    public <T> void addRequestQueue(Request<T> r) {
        getRequestQueue().add(r);
    }

    public EvalDMDatabaseHelper getDatabaseHelper() {
        return mDbHelper;
    }

    /**
     * Removes the five token keys and the stored update reference. The user name, password, login
     * date, base URL and eval_alive survive a logout.
     */
    public void clearTokenCredentials() {
        mEditor.remove("access_token");
        mEditor.remove("token_type");
        mEditor.remove("expires_in");
        mEditor.remove("refresh_token");
        mEditor.remove("scope");
        mEditor.remove(TAG_APP_UPDATE);
        mEditor.apply();
    }

    public void setEvaluationAlive(boolean alive) {
        mEditor.putBoolean("eval_alive", alive);
        mEditor.apply();
    }

    public boolean isEvaluationAlive() {
        return mSharedPref.getBoolean("eval_alive", false);
    }

    /**
     * Each getString throws JSONException if its key is missing. Any puts made before the throw
     * stay pending in the shared editor and are written by the next apply from any setter.
     */
    public void saveTokenCredentials(JSONObject json) throws JSONException {
        mEditor.putString("access_token", json.getString("access_token"));
        mEditor.putString("token_type", json.getString("token_type"));
        mEditor.putString("expires_in", json.getString("expires_in"));
        mEditor.putString("refresh_token", json.getString("refresh_token"));
        mEditor.putString("scope", json.getString("scope"));
        mEditor.apply();
    }

    /**
     * The stored date is whatever string Tools.getCurrentDate produces, and getDateLogged returns
     * it unchanged.
     */
    public void setDateLogged() {
        String currentDate = Tools.getCurrentDate();
        mEditor.putString("date_logged", currentDate);
        mEditor.apply();
    }

    public String getDateLogged() {
        return mSharedPref.getString("date_logged", "");
    }

    /**
     * Only the output of Tools.encryptData is stored, and getPassword reverses it with
     * decryptData.
     */
    public void saveUserCredentials(String username, String password) {
        mEditor.putString("user", username);
        String encryptedPassword = Tools.encryptData(password);
        mEditor.putString("password", encryptedPassword);
        mEditor.apply();
    }

    public String getUsernameEmail() {
        return mSharedPref.getString("user", "");
    }

    /**
     * When no password is stored, the empty default still goes through decryptData.
     */
    public String getPassword() {
        String encryptedPassword = mSharedPref.getString("password", "");
        return Tools.decryptData(encryptedPassword);
    }

    /**
     * An empty result means no token. MainActivity treats that as not logged in and opens the
     * login screen.
     */
    public String getAccessToken() {
        return mSharedPref.getString("access_token", "");
    }

    public String getRefreshToken() {
        return mSharedPref.getString("refresh_token", "");
    }

    public Patient getCurrentPatient() {
        return mCurrentPatient;
    }

    public void setCurrentPatient(Patient currentPatient) {
        mCurrentPatient = currentPatient;
    }

    public Equipment getCurrentEquipment() {
        return mCurrentEquipment;
    }

    public void setCurrentEquipment(Equipment currentEquipment) {
        this.mCurrentEquipment = currentEquipment;
    }

    public Evaluation getCurrentEvaluation() {
        return mCurrentEvaluation;
    }

    public void setCurrentEvaluation(Evaluation currentEvaluation) {
        this.mCurrentEvaluation = currentEvaluation;
    }

    public Session getCurrentSession() {
        return mCurrentSession;
    }

    public void setCurrentSession(Session currentSession) {
        this.mCurrentSession = currentSession;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setIsLEConnected(boolean connected) {
        this.mIsLEConnected = connected;
    }

    public boolean isLoggedOut() {
        return mIsLoggedOut;
    }

    public void setIsLoggingOut(boolean loggedOut) {
        mIsLoggedOut = loggedOut;
    }

    public void setBaseUrl(String baseUrl) {
        mEditor.putString(TAG_BASE_URL, baseUrl);
        mEditor.apply();
    }

    /**
     * Falls back to the built-in default URL until setBaseUrl has stored one.
     */
    public String getBaseUrl() {
        return mSharedPref.getString(TAG_BASE_URL, "https://dev.app.example/api/");
    }

    /**
     * Stores the App as a Gson JSON string, which getAppUpdateReference parses back.
     */
    public void setAppUpdateReference(App app) {
        Gson gson = new Gson();
        String appReference = gson.toJson(app);
        mEditor.putString(TAG_APP_UPDATE, appReference);
        mEditor.apply();
    }

    /**
     * Returns null when nothing is stored, which is also the state after clearTokenCredentials.
     */
    public App getAppUpdateReference() {
        String appReference = mSharedPref.getString(TAG_APP_UPDATE, "");
        if (!appReference.isEmpty()) {
            Gson gson = new Gson();
            return gson.fromJson(appReference, App.class);
        }
        return null;
    }
}
