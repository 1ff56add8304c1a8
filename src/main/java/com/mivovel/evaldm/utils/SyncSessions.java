/*
 * Reconciles sessions fetched from the cloud with the local database, then uploads local changes
 * one request at a time. Construction starts the work: each cloud session is compared by name with
 * its stored reference copy and with the local copy. Then modified sessions are sent as updates,
 * offline sessions other than the current one are added, and last the current session is added if
 * it is not yet uploaded. Each network reply arrives in onSuccess or onFail, which use mRequestTag
 * and the shared cursor fields to start the next request, so only the callbacks move the chain
 * forward. The listener's onFinish is called when the chain ends.
 */
package com.mivovel.evaldm.utils;

import android.util.Log;

import com.mivovel.evaldm.EvalDMApplication;
import com.mivovel.evaldm.interfaces.OnAPIListener;
import com.mivovel.evaldm.interfaces.OnFinishListener;
import com.mivovel.evaldm.models.Session;
import com.android.volley.AuthFailureError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncSessions implements OnAPIListener {

    /**
     * Counts token refreshes over the whole sync. Only reAuthenticate changes it, so at most three
     * refreshes are tried across all requests together.
     */
    private int mCountReAuthentication;

    private EvalDMApplication mApplication;
    private EvalDMDatabaseHelper mDbHelper;

    /**
     * List that mCursor is walking through; it is replaced when the chain moves from modified
     * uploads to offline uploads.
     */
    private ArrayList<Session> mSessionsToSync;
    private ArrayList<Session> mCloudSessions;

    /**
     * mCursor is the index of the next session to send and mCursorLimit is the last valid index,
     * so an empty list gives a limit of -1.
     */
    private int mCursor = 0;
    private int mCursorLimit;

    /**
     * May be null; then no session is excluded from offline uploads and the final current-session
     * step is skipped.
     */
    private Session mCurrentSession;

    /**
     * Session whose request is in flight. It is kept so a reply, a retry after a token refresh, or
     * a skip can still refer to it after mCursor has moved on.
     */
    private Session mCursoredSession;

	private OnFinishListener mOnFinishListener;


    /**
     * Upload stage that the pending request belongs to; onSuccess, onFail and doOnFailAction
     * branch on it to pick the next step or to retry.
     */
    private int mRequestTag;
    private final int UPLOAD_OFFLINE = 0;
    private final int UPLOAD_MODIFIED = 1;
    private final int UPLOAD_CURRENT = 2;


    public SyncSessions(Session currentSession, ArrayList<Session> cloudSessions, OnFinishListener onFinishListener) {
        this.mCurrentSession = currentSession;
        this.mCloudSessions = cloudSessions;
        this.mOnFinishListener = onFinishListener;

        this.mApplication = EvalDMApplication.getInstance();
        this.mDbHelper = mApplication.getDatabaseHelper();

        // The whole sync starts here: reconciliation runs synchronously inside the constructor,
        // and the upload chain continues from network callbacks.
        doAction();
    }

    // apply cloud sessions to the local database
    private void doAction() {
        // check if session you try to import already exist in local database
        for (Session session : mCloudSessions) {
            if (mDbHelper.isSessionExist(session.getSessionId())) {
                Log.i("SyncSessions", "Cloud session(" + session.getSessionId() + ") exist to local database!");
                // check if something modified in cloud session
                boolean isCloudModified = isSessionModified(session);
                // check if current session(in local db) was modified
                Session currentSession = mDbHelper.getSession(session.getSessionId(), 1);
                // Both checks compare only the session name with the stored reference copy;
                // changes to other fields do not count as modifications.
                boolean isCurrentModified = isSessionModified(currentSession);

                // Both sides changed: mergeSessions writes the cloud name over the local edit, and
                // the merged local object is what gets saved.
                if (isCloudModified && isCurrentModified) {
                    // conflict in offline and cloud
                    Session mergedSession = mergeSessions(session, currentSession);

                    if (session.getName().equals(mergedSession.getName())) {
                        // make an update to cloud
                        mergedSession.setSyncState(1);
                        // update session reference
                        mDbHelper.updateSessionReference(mergedSession);
                    } else {
                        // maintain offline session
                        mergedSession.setSyncState(2);
                    }
                    // save
                    mDbHelper.updateSession(mergedSession);
                } else if (!isCloudModified && !isCurrentModified) {
                    // update sync state of local session to synced
                    mDbHelper.updateSessionSyncState(currentSession.getSessionId(), currentSession
                            .getUploadState(), 1);
                } else if (isCloudModified) {
                    // apply cloud changes to local
                    Session mergedSession = mergeSessions(session, currentSession);
                    // update sync state to synced
                    mergedSession.setSyncState(1);

                    // save
                    mDbHelper.updateSession(mergedSession);
                    // update session reference
                    mDbHelper.updateSessionReference(mergedSession);

                    Log.i("SyncSessions", "Cloud was modified, local session "
                            + "was updated(id: " + mergedSession.getSessionId() + " name: " + mergedSession.getName() + ")");
                } else {
                    // update local session sync state
                    mDbHelper.updateSessionSyncState(currentSession.getSessionId(), currentSession
                            .getUploadState(), 2);
                }
            } else {
                // save local copy of session if not exist
                Log.i("SyncSessions", "Cloud session(" + session.getSessionId() + ") did not exist to local database!");
                // A session new to this device is marked synced and uploaded, and a reference copy
                // is created as well, so later runs have a baseline for isSessionModified.
                session.setSyncState(1);
                session.setUploadState(1);
                mDbHelper.createSession(session);
                mDbHelper.createSessionReference(session);
            }
        }
        // Runs only after every cloud session has been applied, so the modified-session query sees
        // the reconciled states.
        uploadModifiedSessions();
    }

    private boolean isSessionModified(Session session) {
        Session referenceSession = mDbHelper.getSessionReference(session.getSessionId());
        // Example: reference name "Morning" with session name "Evening" gives true; identical
        // names give false even if other fields differ.
        if (!referenceSession.getName().equals(session.getName())) {
            // session was modified
            return true;
        } else {
            return false;
        }
    }

    private Session mergeSessions(Session cloudSession, Session currentSession) {
        // get referenceSession based on sessionId
        Session referenceSession = mDbHelper.getSessionReference(cloudSession.getSessionId());
        // The cloud name is taken only when it differs from the reference; otherwise the local
        // object, including any local rename, is returned unchanged. The returned object is the
        // same currentSession instance that was passed in.
        if (!referenceSession.getName().equals(cloudSession.getName())) {
            // apply cloud session name to local current session
            currentSession.setName(cloudSession.getName());
        }

        return currentSession;
    }

    // collect modified sessions
    private void uploadModifiedSessions() {
        mCursor = 0;
        mSessionsToSync = mDbHelper.getModifiedSessions();
        // With three sessions the limit is 2: indexes 0, 1 and 2 are sent, and the fourth call
        // sees mCursor 3 and moves on to offline uploads.
        mCursorLimit = mSessionsToSync.size() - 1;
        if (mSessionsToSync.size() > 0) {
            startModifiedSessionUpload();
        } else {
            uploadOfflineSessions();
        }
    }

    // upload modified sessions
    private void startModifiedSessionUpload() {
        if (mCursor <= mCursorLimit) {
            mRequestTag = UPLOAD_MODIFIED;
            mCursoredSession = mSessionsToSync.get(mCursor);
            // The cursor advances before the request is sent, so a retry must reuse
            // mCursoredSession rather than the cursor.
            mCursor++;
            EvalDMAppAPI.sessionUpdate(mCursoredSession, SyncSessions.this);
        } else {
            mSessionsToSync = null;
            // continue with offline sessions
            uploadOfflineSessions();
        }
    }

    // collect offline sessions, excluding the current session
    private void uploadOfflineSessions() {
        mRequestTag = UPLOAD_OFFLINE;
        mCursor = 0;
        // get sessions from db
        if (mCurrentSession != null) {
            // excluding current session in fetching local sessions
            mSessionsToSync = mDbHelper.getOfflineSessions(mCurrentSession.getSessionId());
        } else {
            // no current session, fetch them all
            mSessionsToSync = mDbHelper.getOfflineSessions();
        }
        mCursorLimit = mSessionsToSync.size() - 1;
        Log.i("SyncSessions", "There are " + mSessionsToSync.size() + " offline session to upload!");
        for (Session session : mSessionsToSync) {
            Log.i("SyncSessions", "offline session: " + session.getSessionId());
        }
        if (mSessionsToSync.size() > 0) {
            startOfflineSessionUpload();
        } else {
            uploadCurrentSession();
        }
    }

    // upload assumed unsynced session
    private void startOfflineSessionUpload() {
        if (mCursor <= mCursorLimit) {
            mRequestTag = UPLOAD_OFFLINE;
            mCursoredSession = mSessionsToSync.get(mCursor);
            mCursor++;
            Log.i("SyncSessions", "Uploading offline session(" + mCursoredSession.getSessionId() + ")...");
            // These sessions go through addSession rather than sessionUpdate; onSuccess then
            // rewrites the local rows with the session that comes back.
            EvalDMAppAPI.addSession(mCursoredSession, SyncSessions.this);
        } else {
            uploadCurrentSession();
        }
    }

    // upload current session
    private void uploadCurrentSession() {
        // check if current session still not sycned
        if (mCurrentSession != null && mCurrentSession.getUploadState() == 0) {
            // Any upload state other than 0, or a null current session, ends the sync without a
            // request.
            mRequestTag = UPLOAD_CURRENT;
            Log.i("SyncSessions", "Uploading current session(" + mCurrentSession.getSessionId() + ")...");
            EvalDMAppAPI.addSession(mCurrentSession, SyncSessions.this);
        } else {
            Log.i("SyncSessions", "No need to upload the current session!");
            finishSync();
        }
    }

    // notify that the sync is finished
    private void finishSync() {
        // This generic tag ends every path except a successful current-session upload, which
        // reports "session_upload_success" instead.
        mOnFinishListener.onFinish("SyncSessions");
    }

    // handle upload response
    @Override
    public void onSuccess(JSONObject jsonResponse) {
        Log.i("SyncSessions", "onSuccess JSONObject: " + jsonResponse.names());
        // A reply that carries "creator" is treated as the session returned by an upload; any
        // other reply is taken as a token refresh response.
        if (jsonResponse.has("creator")) {
            // CONDITION ONE: notify upload success
            switch (mRequestTag) {
                case UPLOAD_MODIFIED:
                    // save modified session if successfully updated
                    try {
                        // A parse failure is only logged; the chain still moves on to the next
                        // modified session.
                        Session session = JSONParser.parseSession(jsonResponse);
                        session.setSyncState(1);
                        session.setUploadState(1);
                        mDbHelper.updateSession(session);
                        // Refreshing the reference copy from the server's copy means the name
                        // matches the reference on the next reconciliation.
                        mDbHelper.updateSessionReference(session);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startModifiedSessionUpload();
                    break;

                case UPLOAD_OFFLINE:
                    try {
                        // sync session with new one
                        Session session = JSONParser.parseSession(jsonResponse);
                        session.setSyncState(1);
                        session.setUploadState(1);
                        Log.i("SyncSessions", "Offline Session(" + mCursoredSession.getSessionId() + ") was successfully uploaded");
                        // Both calls receive the server copy together with the old local id, since
                        // the session was stored locally under that id before the upload.
                        mDbHelper.syncSession(session, mCursoredSession.getSessionId());
                        mDbHelper.syncSessionReference(session, mCursoredSession.getSessionId());
                        // check for evaluations
                        int evaluationCount = mDbHelper.getSessionEvaluations(mCursoredSession).size();
                        if (evaluationCount > 0) {
                            // change all relationship of evaluation to new session
                            mDbHelper.updateSessionRelationships(session.getSessionId(), mCursoredSession.getSessionId());
                            mDbHelper.updateSessionRelationshipsReference(session.getSessionId(), mCursoredSession.getSessionId());
                            Log.i("SyncSessions", "Offline session evaluation relationship updated!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startOfflineSessionUpload();
                    break;

                case UPLOAD_CURRENT:
                    try {
                        // set current session uploadState to uploaded
                        Session session = JSONParser.parseSession(jsonResponse);
                        session.setSyncState(1);
                        session.setUploadState(1);
                        // update current session in local db
                        Log.i("SyncSessions", "Current Session(" + mCurrentSession.getSessionId() + ") was successfully uploaded");
                        mDbHelper.syncSession(session, mCurrentSession.getSessionId());
                        mDbHelper.syncSessionReference(session, mCurrentSession.getSessionId());
                        int evaluationCount = mDbHelper.getSessionEvaluations(mCurrentSession).size();
                        if (evaluationCount > 0) {
                            // change all relationship of evaluation to new session
                            mDbHelper.updateSessionRelationships(session.getSessionId(), mCurrentSession.getSessionId());
                            mDbHelper.updateSessionRelationshipsReference(session.getSessionId(), mCurrentSession.getSessionId());
                            Log.i("SyncSessions", "Current session evaluation relationship updated!");
                        }
                        // notify that session was uploaded
                        mApplication.setCurrentSession(session);
                        // This path reports its own tag and ends the sync directly instead of
                        // calling finishSync; by now the application's current session is the
                        // server copy.
                        mOnFinishListener.onFinish("session_upload_success");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // If parsing fails, the sync still ends, with the generic tag.
                        mOnFinishListener.onFinish("SyncSessions");
                    }
                    break;
            }
        } else {
            // CONDITION TWO: refresh token request
            try {
                // New credentials are stored first so the repeated request uses them; if saving
                // throws, the request counts as failed.
                mApplication.saveTokenCredentials(jsonResponse);
                switch (mRequestTag) {
                    case UPLOAD_MODIFIED:
                        // The same session is sent again; mCursor is left alone because it already
                        // points past this session.
                        EvalDMAppAPI.sessionUpdate(mCursoredSession, SyncSessions.this);
                        break;

                    case UPLOAD_OFFLINE:
                        EvalDMAppAPI.addSession(mCursoredSession, SyncSessions.this);
                        break;

                    case UPLOAD_CURRENT:
                        EvalDMAppAPI.addSession(mCurrentSession, SyncSessions.this);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                doOnFailAction();
            }
        }
    }

    @Override
    public void onFail(String response) {
        Log.i("SyncSessions", "onFail: " + response);
        // Volley's auth failure is recognised by its simple class name, compared without regard to
        // case.
        if (response.equalsIgnoreCase(AuthFailureError.class.getSimpleName())) {
            // The shared counter caps refreshes at three; after that, an auth failure is handled
            // like any other error.
            if (mCountReAuthentication < 3) {
                // refresh token
                reAuthenticate();
            } else {
                // proceed to upload(session status will not change)
                doOnFailAction();
            }
        } else {
            doOnFailAction();
        }
    }

    /**
     * Skips the failed session without changing its local states and continues the current stage;
     * a failed current-session upload ends the sync.
     */
    private void doOnFailAction() {
        switch (mRequestTag) {
            case UPLOAD_MODIFIED:
                // continue upload
                startModifiedSessionUpload();
                break;

            case UPLOAD_OFFLINE:
                // continue upload
                startOfflineSessionUpload();
                break;

            case UPLOAD_CURRENT:
                // finish the sync
                mOnFinishListener.onFinish("SyncSessions");
                break;
        }
    }

    private void reAuthenticate() {
		// The refresh reply is delivered to this object's callbacks while mRequestTag still names
		// the interrupted stage, which the retry in onSuccess relies on.
		EvalDMAppAPI.refreshToken(this);
        mCountReAuthentication++;
    }
}
