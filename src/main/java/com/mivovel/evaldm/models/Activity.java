/*
 * Holds one activity record as a mutable bean: every field is written by its own setter and read
 * back unchanged by its getter, with no validation, conversion or derived value. There is no
 * constructor logic, so until set the numeric fields read as 0 and mKind reads as null.
 */
package com.mivovel.evaldm.models;

public class Activity {

    private String mKind;
    private int mProtocolSeqNum;
    private int mTime;
    /**
     * Reached through setHeight and getHeight, not through accessors named after the field, so
     * search for those names when tracing where the selected height comes from.
     */
    private float mSelectedHeight;
    private int mPower;
    private float mSpeed;
    private float mIncline;
    private int mStageLevel;
    /**
     * Identifier set from outside; this class never assigns or checks it, so a new instance
     * carries 0 until setActivityId is called.
     */
    private int mActivityId;
    private int mHeartRate;
    private int mCadence;
    /**
     * Stored as a float exactly as given; no rounding or range check is applied.
     */
    private float mMETs;
    private int mEvaluation;
    /**
     * Upload state and evaluation upload state are independent plain ints: setting one never
     * changes the other, and the meaning of each value is kept by the callers, not here.
     */
    private int mUploadState;
    private int mSession;
    private int mEvaluationUploadState;

    public void setKind(String kind) {
        this.mKind = kind;
    }

    public void setProtocolSeqNum(int protocolSeqNum) {
        this.mProtocolSeqNum = protocolSeqNum;
    }

    public void setTime(int time) {
        this.mTime = time;
    }

    public void setHeight(float selectedHeight) {
        this.mSelectedHeight = selectedHeight;
    }

    public void setPower(int power) {
        this.mPower = power;
    }

    public void setSpeed(float speed) {
        this.mSpeed = speed;
    }

    public void setIncline(float incline) {
        this.mIncline = incline;
    }

    public void setStageLevel(int stageLevel) {
        this.mStageLevel = stageLevel;
    }

    public void setActivityId(int id) {
        this.mActivityId = id;
    }

    public void setHeartRate(int heartRate) {
        this.mHeartRate = heartRate;
    }

    public void setCadence(int cadence) {
        this.mCadence = cadence;
    }

    public void setMETs(float METs) {
        this.mMETs = METs;
    }

    public void setEvaluation(int evaluation) {
        this.mEvaluation = evaluation;
    }

    public void setUploadState(int uploadState) {
        this.mUploadState = uploadState;
    }

    public void setSession(int session) {
        this.mSession = session;
    }

    public void setEvaluationUploadState(int uploadState) {
        this.mEvaluationUploadState = uploadState;
    }

    public String getKind() {
        return mKind;
    }

    public int getProtocolSeqNum() {
        return mProtocolSeqNum;
    }

    public int getTime() {
        return mTime;
    }

    public float getHeight() {
        return mSelectedHeight;
    }

    public int getPower() {
        return mPower;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public float getIncline() {
        return mIncline;
    }

    public int getStageLevel() {
        return mStageLevel;
    }

    public float getMETs() {
        return mMETs;
    }

    public int getEvaluation() {
        return mEvaluation;
    }

    public int getActivityId() {
        return mActivityId;
    }

    public int getHeartRate() {
        return mHeartRate;
    }

    public int getCadence() {
        return mCadence;
    }

    public int getUploadState() {
        return mUploadState;
    }

    public int getSession() {
        return mSession;
    }

    public int getEvaluationUploadState() {
        return mEvaluationUploadState;
    }

}
