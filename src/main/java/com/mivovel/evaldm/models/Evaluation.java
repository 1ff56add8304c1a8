/*
 * Holds the results of one evaluation together with references to its patient, equipment and
 * session and the Activity entries that make it up. Related records are held as int ids rather
 * than objects, and the evaluation keeps its own copies of their upload states in separate fields.
 * Every accessor stores or returns its value unchanged; nothing here computes or checks the
 * metrics.
 */
package com.mivovel.evaldm.models;

import java.util.ArrayList;

public class Evaluation {

    private int mStageCompleted;
    private int mNextStageTime;
    private float mEstimatedMET;
    private float mEvaluatedMET;
    private float mPercentile;
    private int mPercentileAccuracy;
    /**
     * Percentage is kept as an int while mHealthMET is a float; the two are set separately and
     * nothing here derives one from the other.
     */
    private int mHealthMETPercentage;
    private float mHealthMET;
    private float mQuote;
    /**
     * Patient and equipment are held as ints, not as Patient or Equipment objects; nothing here
     * resolves them.
     */
    private int mPatient;
    private int mEvaluationId;
    private int mEquipment;
    private int mUploadState;
    /**
     * Explicitly starts at 0, the same as Java's default for an int field.
     */
    private int mSyncState = 0;
    /**
     * Null until setProtocols is called; callers iterating getProtocols on a fresh instance must
     * check for null.
     */
    private ArrayList<Activity> mProtocols;
    /**
     * These copies are separate from the upload state fields on Patient, Equipment and Session
     * objects; this class does nothing to keep them in step, so whoever changes one side must
     * update the other.
     */
    private int mPatientUploadState;
    private int mEquipmentUploadState;
    private int mSessionId;
    private int mSessionUploadState;
    /**
     * Session date is kept as the text given; no parsing or format check happens here.
     */
    private String mSessionDate;
    /**
     * Written by setEstimationMethod and read by getEstimationMethod, not by accessors named after
     * the field.
     */
    private String mEstimatedMethod;
    private String mNormeAerobieVersion;

    public void setStageCompleted(int stageCompleted) {
        this.mStageCompleted = stageCompleted;
    }

    public void setNextStageTime(int nextStageTime) {
        this.mNextStageTime = nextStageTime;
    }


    public void setEstimatedMET(float estimatedMET) {
        this.mEstimatedMET = estimatedMET;
    }

    public void setEstimationMethod(String estimatedMethod) {
        this.mEstimatedMethod = estimatedMethod;
    }

    public void setNormeAerobieVersion(String normeAerobie) {
        this.mNormeAerobieVersion = normeAerobie;
    }

    public void setEvaluatedMET(float evaluatedMET) {
        this.mEvaluatedMET = evaluatedMET;
    }

    public void setPercentile(float percentile) {
        this.mPercentile = percentile;
    }

    public void setPercentileAccuracy(int percentileAccuracy) {
        this.mPercentileAccuracy = percentileAccuracy;
    }

    public void setHealthMETPercentage(int healthMETPercentage) {
        this.mHealthMETPercentage = healthMETPercentage;
    }

    public void setHealthMET(float healthMET) {
        this.mHealthMET = healthMET;
    }

    public void setQuote(float quote) {
        this.mQuote = quote;
    }

    public void setPatient(int patient) {
        this.mPatient = patient;
    }

    public void setEvaluationId(int id) {
        this.mEvaluationId = id;
    }

    public void setEquipment(int equipment) {
        this.mEquipment = equipment;
    }

    public void setUploadState(int uploadState) {
        this.mUploadState = uploadState;
    }

    public void setSyncState(int syncState) {
        this.mSyncState = syncState;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list are seen through
     * getProtocols, and getProtocols hands back that same list.
     */
    public void setProtocols(ArrayList<Activity> protocols) {
        this.mProtocols = protocols;
    }

    public void setPatientUploadState(int state) {
        this.mPatientUploadState = state;
    }

    public void setEquipmentUploadState(int state) {
        this.mEquipmentUploadState = state;
    }

    public void setSessionId(int sessionId) {
        this.mSessionId = sessionId;
    }

    public void setSessionUploadState(int uploadState) {
        this.mSessionUploadState = uploadState;
    }

    public void setSessionDate(String sessionDate) {
        this.mSessionDate = sessionDate;
    }

    public int getStageCompleted() {
        return mStageCompleted;
    }

    public int getNextStageTime() {
        return mNextStageTime;
    }

    public float getEstimatedMET() {
        return mEstimatedMET;
    }

    public String getEstimationMethod() {
        return mEstimatedMethod;
    }

    public String getNormeAerobieVersion() {
        return mNormeAerobieVersion;
    }

    public float getEvaluatedMET() {
        return mEvaluatedMET;
    }

    public float getPercentile() {
        return mPercentile;
    }

    public int getPercentileAccuracy() {
        return mPercentileAccuracy;
    }

    public int getHealthMETPercentage() {
        return mHealthMETPercentage;
    }

    public float getHealthMET() {
        return mHealthMET;
    }

    public float getQuote() {
        return mQuote;
    }

    public int getPatient() {
        return mPatient;
    }

    public int getEvaluationId() {
        return mEvaluationId;
    }

    public int getEquipment() {
        return mEquipment;
    }

    public int getUploadState() {
        return mUploadState;
    }

    public int getSyncState() {
        return mSyncState;
    }

    public ArrayList<Activity> getProtocols() {
        return mProtocols;
    }

    public int getPatientUploadState() {
        return mPatientUploadState;
    }

    public int getEquipmentUploadState() {
        return mEquipmentUploadState;
    }

    public int getSessionId() {
        return mSessionId;
    }

    public int getSessionUploadState() {
        return mSessionUploadState;
    }

    public String getSessionDate() {
        return mSessionDate;
    }

}
