/*
 * Synchronizes evaluations between the local database and the cloud API as a chain of asynchronous
 * requests that all report back to this object through OnAPIListener. The constructor starts the
 * work at once. Cloud evaluations are written or marked synced locally. Pending offline
 * evaluations are then uploaded one at a time, each followed by a mailing request, and the new
 * evaluation goes last. Each step issues at most one request, so mRequestTag records which kind is
 * in flight and onSuccess and onFail use it to choose how to continue. The chain reports to the
 * OnFinishListener with "SyncEvaluations", "NewEvalSuccess" or "NewEvalFail".
 */
package com.mivovel.evaldm.utils;

import android.util.Log;

import com.mivovel.dmengine.DMEngineInterface;
import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnFinishListener;
import com.mivovel.evaldm.models.Evaluation;
import com.android.volley.AuthFailureError;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the cloud evaluations locally, then uploads the pending offline evaluations
 * and finally the new evaluation, together with their activities.
 */
public class SyncEvaluations implements OnAPIListener
{	
	/**
	 * Request tags stored in mRequestTag; they select the continuation in onSuccess, in the
	 * token-retry branch and in doOnFailAction.
	 */
	private final int UPLOAD_OFFLINE_EVALUATION = 0;
	private final int UPLOAD_NEW_EVALUATION = 1;
	private final int UPLOAD_ACTIVITIES = 2;
	private final int REMOVE_FROM_CLOUD = 3;
	private final int SEND_EMAIL = 4;
	
	/**
	 * Index into mOfflineEvaluations of the evaluation being handled; -1 means none yet, so the
	 * first advance lands on 0.
	 */
	private int mCursor = -1;
	/**
	 * Last valid index of mOfflineEvaluations: with 3 pending evaluations it is 2, and with none
	 * it is -1.
	 */
	private int mCursorLimit;
	/**
	 * Local id of the evaluation in flight, kept apart because saveUploadedEvaluation replaces the
	 * object's id with the cloud id.
	 */
	private int mCursoredEvaluationId;
	private int mRequestTag;
	/**
	 * Token refreshes made during this sync; it is never reset, so the limit of three applies
	 * across all requests together.
	 */
	private int mCountReAuthentication;
	
	/**
	 * Set just before the new evaluation is sent; it blocks a second send and tells the mailing
	 * callbacks whether the finished upload was the new one or an offline one.
	 */
	private boolean mIsNewEvaluationUploadRequestSent;
	
	private EvalDMDatabaseHelper mDbHelper;
	private EvalDMApplication mApplication;
	private Evaluation mNewEvaluation;
	private Evaluation mCursoredEvaluation;
	private Evaluation mUploadedEvaluation;
	private ArrayList<Evaluation> mCloudEvaluations;
	private ArrayList<Evaluation> mOfflineEvaluations;
	private OnFinishListener mOnFinishListener;
	

	public SyncEvaluations(Evaluation newEvaluation, ArrayList<Evaluation> cloudEvaluations, 
			OnFinishListener onFinishListener) 
	{
		mNewEvaluation = newEvaluation;
		mCloudEvaluations = cloudEvaluations;
		mOnFinishListener = onFinishListener;
		mApplication = EvalDMApplication.getInstance();
		mDbHelper = mApplication.getDatabaseHelper();
		// With no new evaluation and no pending ones, onFinish("SyncEvaluations") is called before
		// the constructor returns.
		startSync();
	}
	
	private void startSync()
	{
		mIsNewEvaluationUploadRequestSent = false;
		mCursor = -1;
		
		// Cloud evaluations already stored locally only get their sync state set; missing ones are
		// stored with all five states at 1, the value isAllDependenciesInCloud treats as uploaded.
		for (Evaluation eval : mCloudEvaluations)
		{
			if (mDbHelper.isEvaluationExist(eval.getEvaluationId()))
			{
				mDbHelper.updateEvaluationSyncState(eval.getEvaluationId(), 1);
				Log.i("SyncEvaluations", "Cloud evaluation("+eval.getEvaluationId()+") update local sync state!");
			}
			else
			{
				eval.setSyncState(1);
				eval.setUploadState(1);
				eval.setPatientUploadState(1);
				eval.setEquipmentUploadState(1);
				eval.setSessionUploadState(1);
				mDbHelper.createEvaluation(eval);
				mDbHelper.createEvaluationReference(eval);
				Gson gson = new Gson();
				Log.i("SyncEvaluations", "created evaluation: " + gson.toJson(eval));
				Log.i("SyncEvaluations", "Cloud evaluation("+eval.getEvaluationId()+") added to local!");
			}
		}
		
		// The new evaluation is left out of the pending list so that uploadNewEvaluation sends it
		// once, at the end.
		if (mNewEvaluation != null) 
		{
			mOfflineEvaluations = mDbHelper.getOfflineEvaluations(mNewEvaluation.getEvaluationId());
			Log.i("SyncEvaluations", "Getting pending evaluations excluding evaluation("+mNewEvaluation.getEvaluationId()+")");
		}
		else
		{
			mOfflineEvaluations = mDbHelper.getAllOfflineEvaluations();
			Log.i("SyncEvaluations", "Getting all pending evaluations");
		}
		
		Log.i("SyncEvaluations", "There are "+mOfflineEvaluations.size()+" pending evaluations to upload!");
		
		for (Evaluation eval : mOfflineEvaluations)
		{
			Log.i("SyncEvaluations", "pending evaluation: " + eval.getEvaluationId());
		}
		
		mCursorLimit = mOfflineEvaluations.size()-1;

		if (mOfflineEvaluations.size() > 0)
		{
			uploadOfflineEvaluations();
		}
		else
		{
			uploadNewEvaluation();
		}
	}
	
	/**
	 * Advances the cursor and sends the next pending evaluation whose dependencies are all
	 * uploaded; an evaluation with a missing dependency is logged and skipped by recursing. Each
	 * callback that finishes an offline evaluation calls back here, so the walk goes on until the
	 * cursor reaches mCursorLimit. With 2 pending, the cursor goes from -1 to 0, then to 1, then 1
	 * < 1 fails and control passes to the new evaluation.
	 */
	private void uploadOfflineEvaluations()
	{
		if (mCursor < mCursorLimit)
		{
			mCursor++;

			mCursoredEvaluation = mOfflineEvaluations.get(mCursor);
			mCursoredEvaluationId = mCursoredEvaluation.getEvaluationId();

			if ( isAllDependenciesInCloud(mCursoredEvaluation) )
			{
				// Activities are attached as protocols so they travel in the same request and can
				// be re-pointed at the cloud id after upload.
				mCursoredEvaluation.setProtocols(mDbHelper.getActivities(mCursoredEvaluationId));
				mRequestTag = UPLOAD_OFFLINE_EVALUATION;

				Log.i("SyncEvaluations", "Uploading pending evaluation("+mCursoredEvaluationId+")...");
				EvalDMAppAPI.addEvaluation(mCursoredEvaluation, this);
			}
			else
			{
				Log.i("SyncEvaluations", "pending evaluation has patient(id: "+mCursoredEvaluation.getPatient()+", upload_state: "
						+mCursoredEvaluation.getPatientUploadState()+") " +
						"and equipment(id: "+mCursoredEvaluation.getEquipment()+", upload_state: "
						+mCursoredEvaluation.getEquipmentUploadState()+") " +
						"and session(id: "+mCursoredEvaluation.getSessionId()+", upload_state: "
						+mCursoredEvaluation.getSessionUploadState()+")");
				uploadOfflineEvaluations();
			}
		}
		else
		{
			uploadNewEvaluation();
		}
	}

	/**
	 * An evaluation may be uploaded only when its patient, equipment and session all have upload
	 * state 1.
	 */
	private boolean isAllDependenciesInCloud(Evaluation evaluation) 
	{
		return (evaluation.getPatientUploadState() == 1 
						&& evaluation.getEquipmentUploadState() == 1
						&& evaluation.getSessionUploadState() == 1);
	}

	/**
	 * Sends the new evaluation at most once. A missing dependency, or a call after the send,
	 * reports NewEvalFail; having no new evaluation ends the sync with SyncEvaluations.
	 */
	private void uploadNewEvaluation()
	{
		if (mNewEvaluation != null)
		{
			mRequestTag = UPLOAD_NEW_EVALUATION;
			mCursoredEvaluation = mNewEvaluation;
			mCursoredEvaluationId = mCursoredEvaluation.getEvaluationId();
			
			if ( isAllDependenciesInCloud(mCursoredEvaluation) )
			{
				if (!mIsNewEvaluationUploadRequestSent)
				{
					Log.i("SyncEvaluations", "Uploading new evaluation("+mCursoredEvaluationId+")...");
					mIsNewEvaluationUploadRequestSent = true;
					EvalDMAppAPI.addEvaluation(mCursoredEvaluation, this);
				}
				else
				{
					mOnFinishListener.onFinish("NewEvalFail");
				}
			}
			else
			{
				Log.i("SyncEvaluations", "new evaluation has patient(id: "+mCursoredEvaluation.getPatient()+", upload_state: "
						+mCursoredEvaluation.getPatientUploadState()+") " +
						"and equipment(id: "+mCursoredEvaluation.getEquipment()+", upload_state: "
						+mCursoredEvaluation.getEquipmentUploadState()+") " +
						"and session(id: "+mCursoredEvaluation.getSessionId()+", upload_state: "
						+mCursoredEvaluation.getSessionUploadState()+")");
				mOnFinishListener.onFinish("NewEvalFail");
			}
		}
		else
		{
			mOnFinishListener.onFinish("SyncEvaluations");
		}
	}
	
	private void saveUploadedEvaluation(Evaluation evaluationInCloud)
	{
		// mUploadedEvaluation is the same object as mCursoredEvaluation, so the next line overwrites
		// its local id with the cloud id. The old local id survives only in mCursoredEvaluationId,
		// which the three database calls below use to find the rows to rewrite.
		mUploadedEvaluation = mCursoredEvaluation;
		mUploadedEvaluation.setEvaluationId(evaluationInCloud.getEvaluationId());
		mUploadedEvaluation.setSyncState(1);
		mUploadedEvaluation.setUploadState(1);
		
		// Each activity is re-pointed to the cloud id before the database rows are rewritten.
		for (int i = 0 ; i < mUploadedEvaluation.getProtocols().size(); i++)
		{
			mUploadedEvaluation.getProtocols().get(i).setEvaluation(mUploadedEvaluation.getEvaluationId());
		}
		
		mDbHelper.syncEvaluation(mUploadedEvaluation, mCursoredEvaluationId);
		mDbHelper.syncEvaluationReference(mUploadedEvaluation, mCursoredEvaluationId);
		mDbHelper.updateActivityDependencies(mUploadedEvaluation, mCursoredEvaluationId);
		mDbHelper.deleteActivities(mUploadedEvaluation.getEvaluationId(), 1);
		Log.i("SyncEvaluations", "Evaluation("+mCursoredEvaluationId+") successfully uploaded!");
		
		// Every successful upload is followed by a mailing request; whether it succeeds or fails,
		// its callback decides whether to finish or to continue with the next pending evaluation.
		mRequestTag = SEND_EMAIL;
		EvalDMAppAPI.requestMailing(mUploadedEvaluation.getEvaluationId(), this);
	}

	@Override
	public void onSuccess(JSONObject jsonObjectResponse) 
	{
		Log.i("SyncEvaluations", "onSuccess JSONObject: " + jsonObjectResponse.names());
		
		// A response containing quote is taken as an uploaded evaluation, and one containing
		// access_token answers a token refresh. Any other response counts as a mailing reply only
		// while the mailing tag is set; otherwise no further request is made.
		if (jsonObjectResponse.has("quote"))
		{
			switch (mRequestTag)
			{
			case UPLOAD_OFFLINE_EVALUATION:
			
				try 
				{
					Evaluation evaluationInCloud = JSONParser.parseEvaluation(jsonObjectResponse);
					saveUploadedEvaluation(evaluationInCloud);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					// An unreadable upload response skips this evaluation and moves on to the
					// next.
					uploadOfflineEvaluations();
				}
				
				break;
				
			case UPLOAD_NEW_EVALUATION:
				
				try 
				{
					Evaluation evaluationInCloud = JSONParser.parseEvaluation(jsonObjectResponse);
					saveUploadedEvaluation(evaluationInCloud);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					mOnFinishListener.onFinish("NewEvalFail");
				}
				
				break;
			}// end switch
		}
		else
		{
			if (jsonObjectResponse.has("access_token"))
			{
				try 
				{
					// Once the refreshed token is saved, the request named by mRequestTag is
					// issued again; for the new evaluation this goes through uploadNewEvaluation
					// and its send guard.
					mApplication.saveTokenCredentials(jsonObjectResponse);
					switch (mRequestTag)
					{
					case UPLOAD_OFFLINE_EVALUATION:
						EvalDMAppAPI.addEvaluation(mCursoredEvaluation, this);
						break;
						
					case UPLOAD_NEW_EVALUATION:
						uploadNewEvaluation();
						break;
						
					case SEND_EMAIL:
						EvalDMAppAPI.requestMailing(mUploadedEvaluation.getEvaluationId(), this);
						break;
						
					case REMOVE_FROM_CLOUD:
						break;
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					mOnFinishListener.onFinish("NewEvalFail");
				}
			}
			else if (mRequestTag == SEND_EMAIL)
			{
				// The flag is set only when the new evaluation is sent, which comes after the
				// offline walk, so true here means the mailing belonged to the new evaluation.
				if (mIsNewEvaluationUploadRequestSent)
				{
					// The engine computes the health MET for the current patient, and it is stored
					// on the uploaded evaluation before that evaluation becomes the application's
					// current one.
					float healthMET = DMEngineInterface.capaAerobie_GetHealthMET(mApplication.getCurrentPatient());
					mUploadedEvaluation.setHealthMET(healthMET);
					mUploadedEvaluation.setEquipmentUploadState(1);
					mUploadedEvaluation.setPatientUploadState(1);

					mApplication.setCurrentEvaluation(mUploadedEvaluation);
					mOnFinishListener.onFinish("NewEvalSuccess");
				}
				else
				{
					uploadOfflineEvaluations();
				}
			}
		}
	}

	@Override
	public void onFail(String error) 
	{
		Log.i("SyncEvaluations", "onFail: " + error);
		
		// Authentication failures are retried with a token refresh up to three times per sync:
		// refreshes happen while the count is 0, 1 and 2, and a fourth failure falls through to
		// doOnFailAction.
		if (error.equalsIgnoreCase(AuthFailureError.class.getSimpleName()))
		{
			if (mCountReAuthentication < 3)
			{
				reAuthenticate();
			}
			else
			{
				doOnFailAction();
			}
		}
		else
		{
			doOnFailAction();
		}
	}

	private void doOnFailAction()
	{
		// Failure handling mirrors success: a failed offline upload skips to the next pending one,
		// and a failed new upload ends with NewEvalFail. A failed mailing is handled the same way
		// as a delivered one.
		switch (mRequestTag)
		{
		case UPLOAD_OFFLINE_EVALUATION:
			uploadOfflineEvaluations();
			break;
			
		case UPLOAD_NEW_EVALUATION:
			mOnFinishListener.onFinish("NewEvalFail");
			break;
			
		case UPLOAD_ACTIVITIES:
			uploadOfflineEvaluations();
			break;
			
		case SEND_EMAIL:
			
			Log.i("SyncEvaluations", "Email request failed to send!");
			
			if (mIsNewEvaluationUploadRequestSent)
			{
				float healthMET = DMEngineInterface.capaAerobie_GetHealthMET(mApplication.getCurrentPatient());
				mUploadedEvaluation.setHealthMET(healthMET);
				mUploadedEvaluation.setEquipmentUploadState(1);
				mUploadedEvaluation.setPatientUploadState(1);

				mApplication.setCurrentEvaluation(mUploadedEvaluation);
				mOnFinishListener.onFinish("NewEvalSuccess");
			}
			else
			{
				uploadOfflineEvaluations();
			}
			
			break;
			
		case REMOVE_FROM_CLOUD:
			break;
		}
	}
	
	private void reAuthenticate() 
	{
		// The refresh answer arrives in onSuccess with access_token, which retries the request
		// still named by mRequestTag.
		EvalDMAppAPI.refreshToken(this);
		mCountReAuthentication++;
	}
}
