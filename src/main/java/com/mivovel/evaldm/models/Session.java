/*
 * Holds one session's name, date, creator, id and sync and upload states, each kept exactly as set
 * through its setter.
 */
package com.mivovel.evaldm.models;

public class Session {

    private String mName;
    /**
     * The date is plain text; nothing here parses or checks it.
     */
    private String mDate;
    private String mCreator;

    private int mSessionId;
    /**
     * Both states are plain ints with no initializer, so they read 0 until set; their meanings are
     * kept by callers.
     */
    private int mSyncState;
    private int mUploadState;


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public String getCreator() {
        return mCreator;
    }

    public void setCreator(String creator) {
        this.mCreator = creator;
    }

    public int getSessionId() {
        return mSessionId;
    }

    public void setSessionId(int sessionId) {
        this.mSessionId = sessionId;
    }

    public int getSyncState() {
        return mSyncState;
    }

    public void setSyncState(int syncState) {
        this.mSyncState = syncState;
    }

    public int getUploadState() {
        return mUploadState;
    }

    public void setUploadState(int uploadState) {
        this.mUploadState = uploadState;
    }
}
