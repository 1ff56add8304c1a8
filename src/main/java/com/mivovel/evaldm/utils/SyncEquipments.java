package com.mivovel.evaldm.utils;

import android.util.Log;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnFinishListener;
import com.mivovel.evaldm.models.Equipment;
import com.android.volley.AuthFailureError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SyncEquipments class to sync the equipment data in server
 */
public class SyncEquipments implements OnAPIListener {

    /**
     * These tags tell onSuccess and doOnFailAction which step of the chain the pending response
     * belongs to.
     */
    private final int UPLOAD_OFFLINE = 0;
    private final int UPLOAD_MODIFIED = 1;
    private final int UPLOAD_CURRENT = 2;
    private OnFinishListener mOnFinishListener;
    private Equipment mCurrentEquipment;
    private ArrayList<Equipment> mCloudEquipments;
    private EvalDMDatabaseHelper mDbHelper;
    private ArrayList<Equipment> mEquipmentsToSync;
    private EvalDMApplication mApplication;
    private Equipment mCursoredEquipment;
    private int mCursor;
    private int mCursorLimit;
    private int mRequestTag;
    private int mCountReAuthentication;

    /**
     * Public Constructor
     *
     * @param listener
     */
    public SyncEquipments(Equipment currentEquipment, ArrayList<Equipment> cloudEquipments, OnFinishListener listener) {
        mCurrentEquipment = currentEquipment;
        mCloudEquipments = cloudEquipments;
        mOnFinishListener = listener;
        mApplication = EvalDMApplication.getInstance();
        mDbHelper = mApplication.getDatabaseHelper();
        // The whole sync starts inside the constructor, so the listener may be called before the
        // constructor returns.
        doAction();
    }

    /**
     * Perform the sync client and server; and local database
     */
    private void doAction() {
        for(Equipment cloudEquipment : mCloudEquipments) {
            if(mDbHelper.isEquipmentExist(cloudEquipment.getEquipmentId())) {
                /**
                 * If equipment id found, then get the reference equipment information from
                 * equipment_reference table and compare with the values in equipment.
                 * How to tell if the data is modified by the user:
                 * 1. Compare values inside reference and equipment. (if there are differences, then the data was modified
                 * 2. We are assuming that the cloudEquipment is already retrieved from the current updated data from the
                 * web API. If the values(modified) in the reference and equipment are in-fact the same with the current
                 * values from API, then we dont need to upload this equipment record. If there are still differences then
                 * upload this equipment.
                 */
                Log.i("SyncEquipments", "Cloud equipment(" + cloudEquipment.getEquipmentId() + ") exist to local database!");
                boolean isCloudModified = isEquipmentModified(cloudEquipment);
                Equipment localEquipment = mDbHelper.getEquipment(cloudEquipment.getEquipmentId(), 1);
                boolean isLocalModified = isEquipmentModified(localEquipment);
                Log.i("SyncEquipments", "is cloud modified: " + isCloudModified);
                Log.i("SyncEquipments", "is current modified: " + isLocalModified);
                if(isCloudModified && isLocalModified) {
                    /**
                     * Both cloud equipment and local equipment was modified
                     */
                    Equipment mergedEquipmentData = mergeEquipments(cloudEquipment, localEquipment);
                    // If the merged record matches the cloud, the local edits were either the same
                    // as the cloud's or all overridden, so nothing is left to upload.
                    boolean isAllValuesEqual = isEquipmentEqual(cloudEquipment, mergedEquipmentData);
                    if(isAllValuesEqual) {
                        Log.i("SyncEquipments", "equipment(" + cloudEquipment.getEquipmentId() + ") was modified but are now " +
                                "the same values from the cloud after merging! marked as SYNCED!");
                        mergedEquipmentData.setSyncState(1);
                        // The reference is moved to the merged values so the next sync compares
                        // against them.
                        mDbHelper.updateEquipmentReference(mergedEquipmentData);
                        notifyEquipmentDataSynced(mergedEquipmentData);
                    } else {
                        Log.i("SyncEquipments", "equipment(" + cloudEquipment.getEquipmentId() + ") was modified! marked " +
                                "as MODIFIED and will be uploaded later!");
                        // The reference is not updated here, so the local edits still show as
                        // modified in the next sync.
                        mergedEquipmentData.setSyncState(2);
                    }
                    // The equipment row is written in both cases, after its sync state is set.
                    mDbHelper.updateEquipment(mergedEquipmentData);
                } else if(!isCloudModified && !isLocalModified) {
                    /**
                     * Both cloud equipment is still the same from local database
                     */
                    Log.i("SyncEquipments", "equipment(" + cloudEquipment.getEquipmentId() + ") was not modified! " +
                            "marked as SYNCED!");
                    // The upload state is passed back unchanged; only the sync state changes.
                    mDbHelper.updateEquipmentSyncState(localEquipment.getEquipmentId(), localEquipment.getUploadState(), 1);
                } else {
                    if(isCloudModified) {
                        /**
                         * Merge the modified values in cloudEquipment and localEquipment
                         */
                        Equipment mergedEquipmentData = mergeEquipments(cloudEquipment, localEquipment);
                        mergedEquipmentData.setSyncState(1);
                        Log.i("SyncEquipments", "equipment(" + cloudEquipment.getEquipmentId() + ") was modified " +
                                "only from the cloud! marked as SYNCED!");
                        mDbHelper.updateEquipment(mergedEquipmentData);
                        mDbHelper.updateEquipmentReference(mergedEquipmentData);
                        notifyEquipmentDataSynced(mergedEquipmentData);
                    } else {
                        // Local edits are kept as they are and only the sync state is changed, so
                        // they can be uploaded.
                        mDbHelper.updateEquipmentSyncState(localEquipment.getEquipmentId(), localEquipment.getUploadState(),
                                2);
                        Log.i("SyncEquipments", "equipment(" + cloudEquipment.getEquipmentId() + ") was modified locally! " +
                                "marked as MODIFIED!");
                    }
                }
            } else {
                /**
                 * If the cloud equipment does not exist from the local database, create this inside
                 * the local database
                 */
                Log.i("SyncEquipments", "Cloud equipment(" + cloudEquipment.getEquipmentId() + ") did not exist to local database!");
                // New cloud equipment also gets a reference row, which later calls to
                // isEquipmentModified and mergeEquipments read as their baseline.
                cloudEquipment.setSyncState(1);
                cloudEquipment.setUploadState(1);
                mDbHelper.createEquipment(cloudEquipment);
                mDbHelper.createEquipmentReference(cloudEquipment);
            }
        }
        /**
         * Upload equipments with modified information
         */
        uploadModifiedEquipments();
    }

    /**
     * Check if updated data is the same with the current equipment data locally
     *
     * @param updatedEquipment
     */
    private void notifyEquipmentDataSynced(Equipment updatedEquipment) {
        // Only the equipment currently held by the application, already uploaded and with the same
        // id, is replaced here.
        if(mCurrentEquipment != null &&
                mCurrentEquipment.getUploadState() == 1 &&
                mCurrentEquipment.getEquipmentId() == updatedEquipment.getEquipmentId()) {
            /**
             * Set the newly updated data
             */
            mApplication.setCurrentEquipment(updatedEquipment);
            /**
             * Notify listener
             */
            mOnFinishListener.onFinish("equipment_synced");
        }
    }

    /**
     * Method to check if two equipment data are equal
     *
     * @param equipment1
     * @param equipment2
     * @return
     */
    private boolean isEquipmentEqual(Equipment equipment1, Equipment equipment2) {
        // Name, kind and user of the first argument are compared with equals, so they must not be
        // null; the other fields are compared with ==.
        if(equipment1.getName().equals(equipment2.getName()) && equipment1.getKind().equals(equipment2.getKind()) &&
                equipment1.getUser().equals(equipment2.getUser()) &&
                equipment1.getPowerAccuracy() == equipment2.getPowerAccuracy() &&
                equipment1.getHeight1() == equipment2.getHeight1() && equipment1.getHeight2() == equipment2.getHeight2() &&
                equipment1.getHeight3() == equipment2.getHeight3() && equipment1.getHeight4() == equipment2.getHeight4() &&
                equipment1.getHeight5() == equipment2.getHeight5() && equipment1.getHeight6() == equipment2.getHeight6()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Method to verify if the equipment was modified
     *
     * @param equipment
     * @return
     */
    private boolean isEquipmentModified(Equipment equipment) {
        // An equipment with no reference row cannot be checked here.
        Equipment equipmentReference = mDbHelper.getEquipmentReference(equipment.getEquipmentId());

        return !isEquipmentEqual(equipmentReference, equipment);
    }

    /**
     * Method to merge two equipment data. This is to automatically handle multiple modifications
     * in different fields of the equipment. The local and cloud equipment name and attributes
     * will be compared to equipment_reference table. The difference in values indicates that it
     * was modified.
     *
     * @param cloudEquipment
     * @return
     */
    private Equipment mergeEquipments(Equipment cloudEquipment, Equipment localEquipment) {
        // The reference row is the snapshot from the last sync, so a field that differs from it
        // was changed on that side.
        Equipment equipmentReference = mDbHelper.getEquipmentReference(cloudEquipment.getEquipmentId());
        boolean isCloudModified;

        // Each field is taken from the cloud only if the cloud changed it; otherwise the local
        // value stays. For example, if the reference name is "A", the cloud name is "B" and only
        // height1 was edited locally, the result has name "B" and the local height1.
        isCloudModified = !equipmentReference.getName().equals(cloudEquipment.getName());
        if(isCloudModified) {
            localEquipment.setName(cloudEquipment.getName());
        }
        isCloudModified = !equipmentReference.getKind().equals(cloudEquipment.getKind());
        if(isCloudModified) {
            localEquipment.setKind(cloudEquipment.getKind());
        }
        isCloudModified = !equipmentReference.getUser().equals(cloudEquipment.getUser());
        if(isCloudModified) {
            localEquipment.setUser(cloudEquipment.getUser());
        }
        isCloudModified = !(equipmentReference.getPowerAccuracy() == cloudEquipment.getPowerAccuracy());
        if(isCloudModified) {
            localEquipment.setPowerAccuracy(cloudEquipment.getPowerAccuracy());
        }
        isCloudModified = !(equipmentReference.getHeight1() == cloudEquipment.getHeight1());
        if(isCloudModified) {
            localEquipment.setHeight1(cloudEquipment.getHeight1());
        }
        isCloudModified = !(equipmentReference.getHeight2() == cloudEquipment.getHeight2());
        if(isCloudModified) {
            localEquipment.setHeight2(cloudEquipment.getHeight2());
        }
        isCloudModified = !(equipmentReference.getHeight3() == cloudEquipment.getHeight3());
        if(isCloudModified) {
            localEquipment.setHeight3(cloudEquipment.getHeight3());
        }
        isCloudModified = !(equipmentReference.getHeight4() == cloudEquipment.getHeight4());
        if(isCloudModified) {
            localEquipment.setHeight4(cloudEquipment.getHeight4());
        }
        isCloudModified = !(equipmentReference.getHeight5() == cloudEquipment.getHeight5());
        if(isCloudModified) {
            localEquipment.setHeight5(cloudEquipment.getHeight5());
        }
        isCloudModified = !(equipmentReference.getHeight6() == cloudEquipment.getHeight6());
        if(isCloudModified) {
            localEquipment.setHeight6(cloudEquipment.getHeight6());
        }

        // localEquipment itself is changed and returned, not a copy.
        return localEquipment;
    }

    /**
     * Upload equipment that was modified offline
     */
    private void uploadModifiedEquipments() {
        // Uploads run one request at a time, each continued from onSuccess or onFail, in the order
        // modified, offline created, current, then finish.
        mCursor = 0;
        mEquipmentsToSync = mDbHelper.getModifiedEquipments();
        // An empty list gives -1 here, so the cursor check in startModifiedEquipmentUpload fails
        // at once.
        mCursorLimit = mEquipmentsToSync.size() - 1;
        if(mEquipmentsToSync.size() > 0) {
            startModifiedEquipmentUpload();
        } else {
            uploadOfflineEquipments();
        }
    }

    /**
     * Start to upload the modified equipment data
     */
    private void startModifiedEquipmentUpload() {
        if(mCursor <= mCursorLimit) {
            mRequestTag = UPLOAD_MODIFIED;
            mCursoredEquipment = mEquipmentsToSync.get(mCursor);
            mCursor++;
            EvalDMAppAPI.equipmentUpdate(mCursoredEquipment, this);
        } else {
            mEquipmentsToSync = null;
            /**
             * Upload offline created equipment
             */
            uploadOfflineEquipments();
        }
    }

    /**
     * Upload equipments that were created offline
     */
    private void uploadOfflineEquipments() {
        mRequestTag = UPLOAD_OFFLINE;
        mCursor = 0;
        /**
         * Make sure that the current created equipment is not included in the uploading of offline
         * created equipments
         */
        if(mCurrentEquipment != null) {
            // The current equipment is left out because uploadCurrentEquipment uploads it by
            // itself after this list.
            mEquipmentsToSync = mDbHelper.getOfflineEquipments(mCurrentEquipment.getEquipmentId());
        } else {
            mEquipmentsToSync = mDbHelper.getOfflineEquipments();
        }
        mCursorLimit = mEquipmentsToSync.size() - 1;
        Log.i("SyncEquipments", "There are " + mEquipmentsToSync.size() + " offline equipment to upload!");
        for(Equipment equipment : mEquipmentsToSync) {
            Log.i("SyncEquipments", "offline equipment: " + equipment.getEquipmentId());
        }
        if(mEquipmentsToSync.size() > 0) {
            startOfflineEquipmentUpload();
        } else {
            uploadCurrentEquipment();
        }
    }

    /**
     * Start to upload the offline created equipment data
     */
    private void startOfflineEquipmentUpload() {
        if(mCursor <= mCursorLimit) {
            mRequestTag = UPLOAD_OFFLINE;
            mCursoredEquipment = mEquipmentsToSync.get(mCursor);
            mCursor++;
            /**
             * Start to upload the equipment to the cloud
             */
            Log.i("SyncEquipments", "Uploading offline equipment(" + mCursoredEquipment.getEquipmentId() + ")...");
            EvalDMAppAPI.addEquipment(mCursoredEquipment, this);
        } else {
            uploadCurrentEquipment();
        }
    }

    /**
     * Upload the current equipment data
     */
    private void uploadCurrentEquipment() {
        // Upload state 0 is the only case that sends the current equipment; any other state goes
        // straight to finishing.
        if(mCurrentEquipment != null && mCurrentEquipment.getUploadState() == 0) {
            mRequestTag = UPLOAD_CURRENT;
            /**
             * Start to upload the equipment to the cloud
             */
            Log.i("SyncEquipments", "Uploading current equipment(" + mCurrentEquipment.getEquipmentId() + ")...");
            EvalDMAppAPI.addEquipment(mCurrentEquipment, this);
        } else {
            Log.i("SyncEquipments", "No need to upload the current equipment!");
            finishSync();
        }
    }

    /**
     * Notify the listener that the equipment sync has finished
     */
    private void finishSync() {
        mOnFinishListener.onFinish(SyncEquipments.class.getSimpleName());
    }

    /**
     * Override the OnAPIListener onSuccess
     * @param jsonObject
     */
    @Override
    public void onSuccess(JSONObject jsonObject) {
        Log.i(SyncEquipments.class.getSimpleName(), "onSuccess JSONObject: " + jsonObject.names());
        // A response carrying "power_accuracy" is treated as an equipment record; any other
        // response is taken as the reply to refreshToken, so the token is saved and the request
        // named by mRequestTag is sent again.
        if(jsonObject.has("power_accuracy")) {
            switch (mRequestTag) {
                case UPLOAD_OFFLINE:
                    /**
                     * Update the uploaded offline created equipment information
                     */
                    try {
                        Equipment equipment = JSONParser.parseEquipment(jsonObject);
                        equipment.setSyncState(1);
                        equipment.setUploadState(1);
                        Log.i(SyncEquipments.class.getSimpleName(), "Offline Equipment(" + mCursoredEquipment.getEquipmentId() +
                                ") was successfully uploaded");
                        // The server response carries its own equipment id; the local row is keyed
                        // by the id it had before upload, so both ids are passed.
                        mDbHelper.syncEquipment(equipment, mCursoredEquipment.getEquipmentId());

                        mDbHelper.syncEquipmentReference(equipment, mCursoredEquipment.getEquipmentId());

                        /**
                         * Update the equipment used for the evaluation(s) if the equipment was used for evaluation
                         */
                        if(mDbHelper.getEquipmentEvaluations(mCursoredEquipment.getEquipmentId()).size()
                                > 0) {
                            mDbHelper.updateEquipmentRelationships(equipment.getEquipmentId(),
                                    mCursoredEquipment.getEquipmentId());

                            mDbHelper.updateEquipmentRelationshipsReference(equipment.getEquipmentId(),
                                    mCursoredEquipment.getEquipmentId());
                            Log.i(SyncEquipments.class.getSimpleName(), "Offline equipment evaluation relationship updated!");
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                    // The next offline item is started even if parsing failed, so a bad response
                    // skips that item but does not stop the chain.
                    startOfflineEquipmentUpload();
                    break;
                case UPLOAD_MODIFIED:
                    try {
                        Equipment equipment = JSONParser.parseEquipment(jsonObject);
                        equipment.setSyncState(1);
                        equipment.setUploadState(1);
                        /**
                         * Update the equipment information and mark it as synced
                         */
                        mDbHelper.updateEquipment(equipment);
                        mDbHelper.updateEquipmentReference(equipment);
                        notifyEquipmentDataSynced(equipment);
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                    startModifiedEquipmentUpload();
                    break;
                case UPLOAD_CURRENT:
                    /**
                     * Update the uploaded current equipment information
                     */
                    try {
                        Equipment equipment = JSONParser.parseEquipment(jsonObject);
                        equipment.setSyncState(1);
                        equipment.setUploadState(1);
                        Log.i(SyncEquipments.class.getSimpleName(), "Current Equipment(" + mCurrentEquipment.getEquipmentId() +
                                ") was successfully uploaded");
                        mDbHelper.syncEquipment(equipment, mCurrentEquipment.getEquipmentId());

                        mDbHelper.syncEquipmentReference(equipment, mCurrentEquipment.getEquipmentId());

                        /**
                         * Update the equipment used for the evaluation(s) if the equipment was used for evaluation
                         */
                        if(mDbHelper.getEquipmentEvaluations(mCurrentEquipment.getEquipmentId()).size() > 0) {
                            mDbHelper.updateEquipmentRelationships(equipment.getEquipmentId(),
                                    mCurrentEquipment.getEquipmentId());

                            mDbHelper.updateEquipmentRelationshipsReference(equipment.getEquipmentId(),
                                    mCurrentEquipment.getEquipmentId());
                            Log.i(SyncEquipments.class.getSimpleName(), "Offline equipment evaluation relationship updated!");
                        }

                        /**
                         * Notify the listener that the current equipment was uploaded
                         */
                        mApplication.setCurrentEquipment(equipment);
                        // This ends the sync with "equipment_upload_success" instead of the class
                        // name, so the listener must treat both values as completion.
                        mOnFinishListener.onFinish("equipment_upload_success");
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                        mOnFinishListener.onFinish(SyncEquipments.class.getSimpleName());
                    }
                    break;
            }
        } else {
            try {
                mApplication.saveTokenCredentials(jsonObject);
                switch (mRequestTag) {
                    case UPLOAD_OFFLINE:
                        // mCursoredEquipment is resent rather than the item at mCursor, because
                        // mCursor was already advanced before the first attempt.
                        EvalDMAppAPI.addEquipment(mCursoredEquipment, this);
                        break;
                    case UPLOAD_MODIFIED:
                        EvalDMAppAPI.equipmentUpdate(mCursoredEquipment, this);
                        break;
                    case UPLOAD_CURRENT:
                        EvalDMAppAPI.addEquipment(mCurrentEquipment, this);
                        break;
                }
            } catch (JSONException e) {
                // If the token response cannot be saved, the request is not retried and the item
                // is skipped as a failure.
                e.printStackTrace();
                doOnFailAction();
            }
        }
    }

    /**
     * Override OnAPIListener onFail
     *
     * @param errMsg
     */
    @Override
    public void onFail(String errMsg) {
        Log.i(SyncEquipments.class.getSimpleName(), "onFail: " + errMsg);
        if(errMsg.equalsIgnoreCase(AuthFailureError.class.getSimpleName())) {
            // mCountReAuthentication is never reset, so one SyncEquipments instance refreshes the
            // token at most three times across the whole sync, not three times per request.
            if(mCountReAuthentication < 3) {
                reAuthenticate();
            } else {
                doOnFailAction();
            }
        } else {
            doOnFailAction();
        }
    }

    /**
     * Method to handle failed requests
     */
    private void doOnFailAction() {
        // On failure the item is skipped and the chain moves to the next one, so the sync always
        // reaches its final onFinish call; a failed upload of the current equipment ends the sync
        // at once.
        switch (mRequestTag) {
            case UPLOAD_OFFLINE:
                startOfflineEquipmentUpload();
                break;
            case UPLOAD_MODIFIED:
                startModifiedEquipmentUpload();
                break;
            case UPLOAD_CURRENT:
                mOnFinishListener.onFinish(SyncEquipments.class.getSimpleName());
                break;
        }
    }

    /**
     * Method to re-authenticate the user and refresh the token inside the server
     */
    private void reAuthenticate() {
        /**
         * Re-Authenticate the user and refresh the token
         */
        EvalDMAppAPI.refreshToken(this);
        // The count is increased after the refresh request is sent.
        mCountReAuthentication++;
    }
}
