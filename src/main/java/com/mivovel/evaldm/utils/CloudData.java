package com.mivovel.evaldm.utils;

import android.util.Log;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnFinishListener;
import com.mivovel.evaldm.models.Equipment;
import com.mivovel.evaldm.models.Evaluation;
import com.mivovel.evaldm.models.Patient;
import com.mivovel.evaldm.models.Session;
import com.android.volley.AuthFailureError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads all data that a specific clinician is supposed to have in his tablet.
 * Downloads Patients, Equipment, Sessions and Evaluations from
 * the cloud in that order.
 *
 * All data in the cloud is saved into the tablet's local database.
 * After all data has been pulled from the cloud, onFinishListener will be called.
 */
public class CloudData implements OnAPIListener {

    /**
     * These values tag the object type being pulled. The pull order is set in pullNextObjectType,
     * not by these numbers.
     */
    private final int PATIENT = 0;
    private final int EQUIPMENT = 1;
    private final int EVALUATION = 2;
    private final int SESSION = 3;
    /**
     * This counts token refreshes over the whole sync and is never reset. After 3 refreshes, any
     * further auth failure skips to the next type.
     */
    private int mCountReAuthentication;

    //URL of the next page of results, empty if there is none
    private String mNextPageUrl = "";

    private int mRequest;

    private ArrayList<Patient> mPatients;
    private ArrayList<Equipment> mEquipments;
    private ArrayList<Evaluation> mEvaluations;
    private ArrayList<Session> mSessions;

    private OnFinishListener mOnFinishListener;
    private EvalDMApplication mApplication;
    private EvalDMDatabaseHelper mDbHelper;

    /**
     * Construction starts the first request at once. After that, onSuccess and onFail drive each
     * step until onFinish.
     */
    public CloudData(OnFinishListener syncListener) {

        mOnFinishListener = syncListener;
        mApplication = EvalDMApplication.getInstance();
        mDbHelper = mApplication.getDatabaseHelper();

        mPatients = new ArrayList<>();
        mEquipments = new ArrayList<>();
        mEvaluations = new ArrayList<>();
        mSessions = new ArrayList<>();

        //Object type currently being pulled
        mRequest = PATIENT;

        //Start with the patients
        EvalDMAppAPI.getPatients(this);
    }


    @Override
    public void onSuccess(JSONObject jsonResponse) {
        //DEBUG
        Log.i("CloudData", "onSuccess JSONObject: " + jsonResponse.names());

        //Process results
        try {
            // A response without "results" is taken to be the token refresh reply.
            if (jsonResponse.has("results")) {

                JSONArray jsonArrayResults = jsonResponse.getJSONArray("results");
                for (int x = 0; x < jsonArrayResults.length(); x++){
                    processResults(jsonArrayResults.getJSONObject(x));
                }

                //Repeat if there is still data to grab
                mNextPageUrl = JSONParser.getNextPageUrl(jsonResponse);
                // An empty value means the current type has no more pages.
                if (!mNextPageUrl.isEmpty()) {
                    EvalDMAppAPI.getNextPage(mNextPageUrl, this);
                }else {
                    pullNextObjectType();
                }
            }else {

                //We just got the tokens
                mApplication.saveTokenCredentials(jsonResponse);

                //Continue on with the pulling
                resumeDataPulling();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // A parse error drops the remaining pages of this type and moves on, so the sync still
            // reaches onFinish.
            pullNextObjectType();
        }

    }

    @Override
    public void onFail(String response) {
        Log.i("CloudData", "onFail: " + response);
        // The failure text is compared with the Volley error class name, "AuthFailureError".
        if (response.equalsIgnoreCase(AuthFailureError.class.getSimpleName())) {

            if (mCountReAuthentication < 3) {
                reAuthenticate();
            }else {
                pullNextObjectType();
            }
        }else {
            pullNextObjectType();
        }

    }

    /**
     * Resumes pulling after the tokens were refreshed: the pending next page
     * if there is one, otherwise the current object type again. */
    private void resumeDataPulling() {

        // A pending page here means the auth failure hit in the middle of paging. The sync resumes
        // at that page instead of refetching the type from page one.
        if (!mNextPageUrl.isEmpty()) { //We still have data to pull

            //Continue grabbing rest of the pending data from the cloud
            EvalDMAppAPI.getNextPage(mNextPageUrl, this);

        }else {
            //Make sure we don't miss the same request
            switch (mRequest) {
                case PATIENT:
                    mRequest = PATIENT;
                    EvalDMAppAPI.getPatients(this);
                    break;
                case EQUIPMENT:
                    mRequest = EQUIPMENT;
                    EvalDMAppAPI.getEquipments(this);
                    break;
                case EVALUATION:
                    mRequest = EVALUATION;
                    EvalDMAppAPI.getEvaluations(this);
                    break;
                case SESSION:
                    mRequest = SESSION;
                    EvalDMAppAPI.getSessions(this);
                    break;
            }
        }

    }

    /**
     * The order is patients, equipment, sessions, evaluations. Evaluations refer to the other
     * three, so they are stored last.
     */
    private void pullNextObjectType() {

        // A page link left by a failed or unparsed page belongs to the previous type.
        mNextPageUrl = "";

        //Get the next object type to pull
        switch (mRequest) {
            case PATIENT:
                mRequest = EQUIPMENT;
                EvalDMAppAPI.getEquipments(this);
                break;
            case EQUIPMENT:
                mRequest = SESSION;
                EvalDMAppAPI.getSessions(this);
                break;
            // The class name is passed so the listener can tell which sync finished.
            case EVALUATION: //This was the last thing we were looking for
                mOnFinishListener.onFinish(CloudData.class.getSimpleName());
                break;
            case SESSION:
                mRequest = EVALUATION;
                EvalDMAppAPI.getEvaluations(this);
                break;
        }
    }

    private void reAuthenticate() {
        EvalDMAppAPI.refreshToken(this);

        // The count goes up when the refresh is sent, before its reply arrives.
        mCountReAuthentication++;
    }

    /**
     * @param jsonObject JSONObject of either Patient, Session, Evaluation, or Equipment
     *
     * After processResults, the object is saved in its corresponding SQLite table.
     * */
    private void processResults(JSONObject jsonObject) throws JSONException {

        //We got the Patient data:
        if (jsonObject.has("email")) {

            // Each record's type is decided by a marker key, checked in order: "email", then
            // "power_accuracy", then "quote".
            Patient patient = JSONParser.parsePatient(jsonObject);

            patient.setSyncState(1);
            patient.setUploadState(1);

            //Save patient to local database
            mDbHelper.createPatientCloud(patient);
            mPatients.add(patient);

        }

        //We got the Equipment data:
        else if (jsonObject.has("power_accuracy")) {

            Equipment equipment = JSONParser.parseEquipment(jsonObject);

            equipment.setSyncState(1);
            equipment.setUploadState(1);

            //Save equipment to local database
            mDbHelper.createEquipmentCloud(equipment);
            mEquipments.add(equipment);

        }

        //We got the Evaluation data:
        else if (jsonObject.has("quote")) {

            Evaluation evaluation = JSONParser.parseEvaluation(jsonObject);

            evaluation.setSyncState(1);
            evaluation.setUploadState(1);

            //We are fetching one entity which has foreign keys
            evaluation.setPatientUploadState(1);
            evaluation.setEquipmentUploadState(1);
            evaluation.setSessionUploadState(1);

            //Save evaluation to local database
            mDbHelper.createEvaluationCloud(evaluation);
            mEvaluations.add(evaluation);

        }

        //We got the Session Data
        else {

            // Any record without one of the three marker keys is parsed as a session.
            Session session = JSONParser.parseSession(jsonObject);

            session.setSyncState(1);
            session.setUploadState(1);

            //Save session to local database
            mDbHelper.createSessionCloud(session);
            mSessions.add(session);

        }

    }

    /**
     * Gets the list of patients that was pulled from the cloud.
     *
     * @return An ArrayList filed with {@link Patient} object that was grabbed from the cloud
     * */
    public ArrayList<Patient> getPatients() {
        // This returns the live list, which keeps growing until onFinish is called.
        return mPatients;
    }

    /**
     * Gets the list of equipments that was pulled from the cloud.
     *
     * @return An ArrayList filed with {@link Equipment} object that was grabbed from the
     * cloud.
     * */
    public ArrayList<Equipment> getEquipments() {
        return mEquipments;
    }

    /**
     * Gets the list of evaluations that was pulled from the cloud.
     *
     * @return An ArrayList filed with {@link Evaluation} object that was grabbed from the
     * cloud.
     * */
    public ArrayList<Evaluation> getEvaluations() {
        return mEvaluations;
    }

    /**
     * Gets the list of sessions that was pulled from the cloud.
     *
     * @return An ArrayList filed with {@link Session} object that was grabbed from the
     * cloud.
     * */
    public ArrayList<Session> getSessions() {
        return mSessions;
    }

}
