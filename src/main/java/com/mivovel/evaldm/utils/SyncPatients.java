package com.mivovel.evaldm.utils;

import android.util.Log;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnFinishListener;
import com.mivovel.evaldm.models.Patient;
import com.android.volley.AuthFailureError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Synchronise patients data between cloud and local database
 *
 */
public class SyncPatients implements OnAPIListener {
	private EvalDMDatabaseHelper mDbHelper;
	private EvalDMApplication mApplication;
	private OnFinishListener mOnFinishListener;
	// These are the cloud patient data
	private ArrayList<Patient> mCloudPatients;
	// This is current patient selected (if there is any)
	private Patient mCurrentPatient;
	// These are all locally modified patients
	private ArrayList<Patient> mPatientsToSync;
	// This will hold the cursored patient for uploading data
	private Patient mCursoredPatient;
	// Current index in mPatientsToSync array list
	private int mCursor;
	// Up limit for the iterator
	private int mCursorLimit;
	private final int UPLOAD_OFFLINE = 0;
	private final int UPLOAD_MODIFIED = 1;
	private final int UPLOAD_CURRENT = 2;
	private int mRequestTag;
	private int mCountReAuthentication;

	/**
	 * Constructor
	 * @param current_patient
	 * @param cloud_patients
	 * @param onFinishListener OnFinishListener
	 */
	public SyncPatients(Patient current_patient, ArrayList<Patient> cloud_patients, OnFinishListener onFinishListener) {
		mCurrentPatient = current_patient;
		mCloudPatients = cloud_patients;
		mOnFinishListener = onFinishListener;
		// Get singleton application object
		mApplication = EvalDMApplication.getInstance();
		// Get database helper
		mDbHelper = mApplication.getDatabaseHelper();
		// Do sync algorithm
		doAction();
	}
	/**
	 * This will implement the synchronisation algorithm
	 * Steps:
	 * First sync downloaded cloud patients
	 * Second upload locally modified patients
	 * Third upload offline patients, then the current patient
	 */
	private void doAction() {
		// Step 1
		// Iterate over cloud_patients
		for (Patient cloud_patient : mCloudPatients) {
			int id = cloud_patient.getPatientId();
			// Check if the patient exist in local db
			if (mDbHelper.isPatientExist(id)) {
				Log.i("SyncPatients", "Cloud patient(" + id + ") exist to local database!");
				// Check if cloud_patient is modified
				boolean isCloudModified = isPatientModified(cloud_patient);
				// Get local patient
				Patient local_patient = mDbHelper.getPatient(id, 1);
				// Check if local_patient is modified
				boolean isCurrentModified = isPatientModified(local_patient);	
				
				Log.i("SyncPatients", "is cloud modified: " + isCloudModified);
				Log.i("SyncPatients", "is current modified: " + isCurrentModified);
				// Check if both patients are modified
				if (isCloudModified && isCurrentModified) {
					// Sync local modified data with cloud
					Patient sync_patient = mergePatients(cloud_patient, local_patient);
					// Check if sync_patient is equal to cloud_patient
					if (isPatientsEqual(cloud_patient, sync_patient)) {
						// Update patient reference table
						sync_patient.setSyncState(1); // synced
						mDbHelper.updatePatientReference(sync_patient);
						// Notify current patient is synced
						notifyPatientDataSynced(sync_patient);
					} else {
						sync_patient.setSyncState(2); // not yet synced
					}
					mDbHelper.updatePatient(sync_patient);
				} else if (!isCloudModified && !isCurrentModified) {
					// update patient sync_state like local_patient
					mDbHelper.updatePatientSyncState(local_patient.getPatientId(), local_patient.getUploadState(), 1);
				} else if (isCloudModified) {
					Patient sync_patient = mergePatients(cloud_patient, local_patient);
					sync_patient.setSyncState(1); // synced
					mDbHelper.updatePatient(sync_patient);
					mDbHelper.updatePatientReference(sync_patient);
					// Notify current patient is synced
					notifyPatientDataSynced(sync_patient);
				} else {
					// update patient sync_state to 2
					mDbHelper.updatePatientSyncState(local_patient.getPatientId(), local_patient.getUploadState(), 2);
				}
			} else {
				Log.i("SyncPatients", "Cloud patient(" + id + ") did not exist to local database!");
				// add cloud_patient to local db
				cloud_patient.setSyncState(1);
				cloud_patient.setUploadState(1);
				mDbHelper.createPatient(cloud_patient);
				mDbHelper.createPatientReference(cloud_patient);
			}				
		}
		// Step 2 and 3
		uploadModifiedPatients();	
	}
	/**
	 * This function called when current patient data synced
	 * @param patient Updated patient data
	 */
	private void notifyPatientDataSynced(Patient patient) {
		if (mCurrentPatient != null) {
			// check if patient upload state is sync && ids are equal
			if (mCurrentPatient.getUploadState() == 1 && mCurrentPatient.getPatientId() == patient.getPatientId()) {
				// update singleton application
				mApplication.setCurrentPatient(patient);
				// raise onFinish callback
				mOnFinishListener.onFinish("patient_synced");
			}
		}
	}
	/**
	 * Check if 2 patients data are the same
	 * We ignore patient_id field for comparison
	 * @param patient1
	 * @param patient2
	 * @return true if patients are equal and false otherwise
	 */
	private boolean isPatientsEqual(Patient patient1, Patient patient2) {
		// patient_id is ignored. Gender and estimation method compare without case, while weight
		// must match exactly. A null field throws NullPointerException.
		return (patient1.getFirstName().equals(patient2.getFirstName()) &&
				patient1.getLastName().equals(patient2.getLastName()) &&
				patient1.getEmail().equals(patient2.getEmail()) &&
				patient1.getCreator().equals(patient2.getCreator()) &&
				patient1.getDateOfBirth().equals(patient2.getDateOfBirth()) &&
				patient1.getGender().equalsIgnoreCase(patient2.getGender()) &&
				patient1.getWeight() == patient2.getWeight() &&
				patient1.getEstimationMethode().equalsIgnoreCase(patient2.getEstimationMethode())
				);
	}
	/**
	 * Check if patient data modified
	 * @param patient
	 * @return true if it is modified and false it it is not
	 */
	private boolean isPatientModified(Patient patient) {
		// Modified means the patient differs from the last-synced reference copy, not from the
		// other side.
		Patient reference_patient = mDbHelper.getPatientReference(patient.getPatientId());
		return !isPatientsEqual(reference_patient, patient);
	}
	/**
	 * Copy every attribute of cloud_patient that differs from reference_patient to 
	 * current_patient then return current_patient
	 * @param cloud_patient
	 * @param current_patient
	 * @return current_patient
	 */
	private Patient mergePatients(Patient cloud_patient, Patient current_patient) {
		Patient reference_patient = mDbHelper.getPatientReference(cloud_patient.getPatientId());
		// check if first name is modified in cloud_patient
		Log.i("SyncPatients", "firstNames ==> " + String.format("reference(%1$s, %2$s)", reference_patient.getFirstName(), cloud_patient.getFirstName()));
		// This is a three-way merge against the reference snapshot. Only fields the cloud changed
		// since the snapshot overwrite the local copy, so local edits to other fields survive. If
		// both sides changed the same field, the cloud value wins. Example: the reference has
		// weight 70, the cloud has 72 and the local copy has 75, so the result is 72.
		boolean mod = !reference_patient.getFirstName().equals(cloud_patient.getFirstName());
		if (mod) {
			current_patient.setFirstName(cloud_patient.getFirstName());
		}
		mod = !reference_patient.getLastName().equals(cloud_patient.getLastName());
		if (mod) {
			current_patient.setLastName(cloud_patient.getLastName());
		}
		mod = !reference_patient.getEmail().equals(cloud_patient.getEmail());
		if (mod) {
			current_patient.setEmail(cloud_patient.getEmail());
		}
		mod = !reference_patient.getCreator().equals(cloud_patient.getCreator());
		if (mod) {
			current_patient.setCreator(cloud_patient.getCreator());
		}
		mod = !reference_patient.getDateOfBirth().equals(cloud_patient.getDateOfBirth());
		if (mod) {
			current_patient.setDateOfBirth(cloud_patient.getDateOfBirth());
		}
		mod = !reference_patient.getGender().equals(cloud_patient.getGender());
		if (mod) {
			current_patient.setGender(cloud_patient.getGender());
		}
		mod = reference_patient.getWeight() != cloud_patient.getWeight();
		if (mod) {
			current_patient.setWeight(cloud_patient.getWeight());
		}
		mod = !reference_patient.getEstimationMethode().equals(cloud_patient.getEstimationMethode());
		if (mod) {
			current_patient.setEstimationMethode(cloud_patient.getEstimationMethode());
		}
		return current_patient;
	}
	/**
	 * Upload locally modified patients to cloud
	 */
	private void uploadModifiedPatients() {
		mCursor = 0;
		// Get modified patients
		mPatientsToSync = mDbHelper.getModifiedPatients();
		// For an empty list the limit becomes -1, so the cursor check fails at once.
		mCursorLimit = mPatientsToSync.size() - 1;
		if (mPatientsToSync.size() > 0) {
			startModifiedPatientUpload();
		} else {
			uploadOfflinePatients();
		}
	}
	private void startModifiedPatientUpload() {
		if (mCursor <= mCursorLimit) {
			// Change request tag
			mRequestTag = UPLOAD_MODIFIED;
			// get cursored patient
			mCursoredPatient = mPatientsToSync.get(mCursor);
			// increment mCursor
			mCursor++;
			// Start request
			EvalDMAppAPI.patientUpdate(mCursoredPatient, this);
		} else {
			mPatientsToSync = null;
			uploadOfflinePatients();
		}
	}
	/**
	 * Upload Local patients to cloud (i.e. patients who is not exist in cloud)
	 */
	private void uploadOfflinePatients() {		
		mRequestTag = UPLOAD_OFFLINE;
		mCursor = 0;
		if (mCurrentPatient != null) {
			// The current patient id is passed here, and the current patient is uploaded on its
			// own afterwards in uploadCurrentPatient.
			mPatientsToSync = mDbHelper.getOfflinePatients(mCurrentPatient.getPatientId());
		} else {
			mPatientsToSync = mDbHelper.getOfflinePatients();
		}
		mCursorLimit = mPatientsToSync.size() - 1;
		Log.i("SyncPatients", "There are " + mPatientsToSync.size() + " offline patient to upload!");
		for (Patient patient : mPatientsToSync) {
			Log.i("SyncPatients", "offline patient: " + patient.getPatientId());
		}
		if (mPatientsToSync.size() > 0) {
			startOfflinePatientUpload();
		} else {
			uploadCurrentPatient();
		}
	}
	private void startOfflinePatientUpload() {
		if (mCursor <= mCursorLimit) {
			mRequestTag = UPLOAD_OFFLINE;
			// get cursored patient
			mCursoredPatient = mPatientsToSync.get(mCursor);
			// increment mCursor
			mCursor++;
			Log.i("SyncPatients", "Uploading offline patient(" +
					mCursoredPatient.getPatientId() + ")...");
			// Start request
			EvalDMAppAPI.addPatient(mCursoredPatient, this);
		} else {
			uploadCurrentPatient();
		}
	}
	private void uploadCurrentPatient() {
		// Check if current patient is an offline one
		if (mCurrentPatient != null && mCurrentPatient.getUploadState() == 0) {
			mRequestTag = UPLOAD_CURRENT;
			Log.i("SyncPatients", "Uploading current patient(" +
					mCurrentPatient.getPatientId() + ")...");
			// Start request
			EvalDMAppAPI.addPatient(mCurrentPatient, this);
		} else {
			Log.i("SyncPatients", "No need to upload the current patient!");
			finishSync();
		}
	}
	private void finishSync() {
		mOnFinishListener.onFinish("SyncPatients");
	}
	@Override
	public void onSuccess(JSONObject response) {
		// token responses are not written to the log
		Log.i("SyncPatients", "onSuccess JSONObject: " + (response.has("email") ? response.names() : "token credentials"));
		// update app tokens or sync the patient
		if (response.has("email")) {
			// A response carrying "email" is taken as a patient record; anything else is taken as
			// a refresh-token reply. mRequestTag decides which phase continues.
			switch (mRequestTag) {
			case UPLOAD_OFFLINE: {
				// upload success
				try {
					Patient patient = JSONParser.parsePatient(response);
					patient.setSyncState(1);
					patient.setUploadState(1);
					Log.i("SyncPatients", "Offline Patient(" + 
							mCursoredPatient.getPatientId() + 
							") was successfully uploaded");
					// The server returns the uploaded patient under a new id. The local rows are
					// rewritten from the old id (mCursoredPatient) to that id, so the old id must
					// be read before anything else replaces it.
					mDbHelper.syncPatient(patient, mCursoredPatient.getPatientId());
					mDbHelper.syncPatientReference(patient, mCursoredPatient.getPatientId());
					// Check if there are pending evaluations
					if (mDbHelper.getPatientEvaluations(mCursoredPatient).size() > 0) {
						// update relationships
						mDbHelper.updatePatientRelationships(
							patient.getPatientId(), mCursoredPatient.getPatientId());
						mDbHelper.updatePatientRelationshipsReference(
							patient.getPatientId(), mCursoredPatient.getPatientId());
						Log.i("SyncPatients", "Offline patient evaluation relationship updated!");
					}
				} catch (JSONException ex) {
					// If parsing fails, the patient keeps its offline row and the upload moves on
					// to the next one.
					ex.printStackTrace();
				}
				startOfflinePatientUpload();
				break;
			}
			case UPLOAD_MODIFIED: {
				// upload success
				try {
					Patient patient = JSONParser.parsePatient(response);
					patient.setSyncState(1);
					patient.setUploadState(1);
					mDbHelper.updatePatient(patient);
					mDbHelper.updatePatientReference(patient);
					notifyPatientDataSynced(patient);
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				startModifiedPatientUpload();
				break;
			}
			case UPLOAD_CURRENT: {
				// upload success
				try {
					Patient patient = JSONParser.parsePatient(response);
					patient.setSyncState(1);
					patient.setUploadState(1);
					Log.i("SyncPatients", "Current Patient(" + 
							mCurrentPatient.getPatientId() + 
							") was successfully uploaded");
					mDbHelper.syncPatient(patient, mCurrentPatient.getPatientId());
					mDbHelper.syncPatientReference(patient, mCurrentPatient.getPatientId());
					// Check if there are pending evaluations
					if (mDbHelper.getPatientEvaluations(mCurrentPatient).size() > 0) {
						// update relationships
						mDbHelper.updatePatientRelationships(
								patient.getPatientId(), mCurrentPatient.getPatientId());
						mDbHelper.updatePatientRelationshipsReference(
								patient.getPatientId(), mCurrentPatient.getPatientId());
						Log.i("SyncPatients", "Current patient evaluation relationship updated!");
					}
					// update singleton app
					mApplication.setCurrentPatient(patient);
					// Notify current patient is uploaded
					mOnFinishListener.onFinish("patient_upload_success");
				} catch (JSONException ex) {
					ex.printStackTrace();
					// A reply that cannot be parsed still ends the sync, so the listener is always
					// called.
					mOnFinishListener.onFinish("SyncPatients");
				}	
				break;
			}
			default:
				break;
			}
		} else {
			// new access token
			try {
				mApplication.saveTokenCredentials(response);
				switch (mRequestTag) {
				case UPLOAD_OFFLINE:
					// After new tokens are saved, the same request is sent again. mCursor was
					// already advanced, so mCursoredPatient is still the patient that failed.
					EvalDMAppAPI.addPatient(mCursoredPatient, this);
					break;
				case UPLOAD_MODIFIED:
					EvalDMAppAPI.patientUpdate(mCursoredPatient, this);
					break;
				case UPLOAD_CURRENT:
					EvalDMAppAPI.addPatient(mCurrentPatient, this);
					break;
				default:
					break;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				// If the token reply cannot be saved, it is handled like a failed request, and the
				// sync moves past the pending patient.
				doOnFailAction();
			}
		}
	}
	@Override
	public void onFail(String errorMessage) {
		Log.i("SyncPatients", "onFail: " + errorMessage);
		// check the type of error
		if (errorMessage.equalsIgnoreCase(
				AuthFailureError.class.getSimpleName())) {
			// At most three token refreshes are made per SyncPatients instance. The count is never
			// reset, so the three attempts are shared by every request in the sync.
			if (mCountReAuthentication < 3) {
				reAuthenticate();
			} else doOnFailAction();
		} else doOnFailAction();
	}
	/**
	 * When a request fails, the current patient is skipped, because mCursor already points past
	 * it, and the sync moves on. Only the current-patient phase ends the whole sync.
	 */
	private void doOnFailAction() {
		switch (mRequestTag) {
		case UPLOAD_OFFLINE:
			startOfflinePatientUpload();
			break;
		case UPLOAD_MODIFIED:
			startModifiedPatientUpload();
			break;
		case UPLOAD_CURRENT:
			mOnFinishListener.onFinish("SyncPatients");
		default:
			break;
		}
	}
	private void reAuthenticate() {
		// Request a new access token
		EvalDMAppAPI.refreshToken(this);
		mCountReAuthentication++;
	}
}
