/*
 * Holds one patient's identity, body data and fitness profile. Fitness and fitness level are not
 * set directly: setEstimationMethode parses its text into both through the private setters, so it
 * must be called before getFitness and getFitnessLevel give parsed values. getAge hands the stored
 * date of birth to Tools.computeAge on each call.
 */
package com.mivovel.evaldm.models;

import android.util.Log;

import com.mivovel.evaldm.utils.Tools;

import org.json.JSONArray;

public class Patient {

    private int mPatientId;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mCreator;
    private String mDateOfBirth;
    private String mGender;
    private int mWeight;
    /**
     * Kept as the JSONArray passed in; this class neither reads nor copies it.
     */
    private JSONArray mEvaluations;
    private String mFitness;
    /**
     * Starts at 1, but any call to setEstimationMethode replaces it with a value from 0 to 4.
     */
    private int mFitnessLevel = 1;
    private int mUploadState = 0;
    private String mEstimationMethode;
    private int mSyncState = 0;

    public void setPatientId(int id) {
        this.mPatientId = id;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public void setCreator(String creator) {
        this.mCreator = creator;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.mDateOfBirth = dateOfBirth;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public void setWeight(int weight) {
        this.mWeight = weight;
    }

    public void setEvaluations(JSONArray evaluations) {
        this.mEvaluations = evaluations;
    }

    private void setFitness(String fitness) {
        this.mFitness = fitness;
    }

    private void setFitnessLevel(int fitnessLevel) {
        this.mFitnessLevel = fitnessLevel;
    }

    public void setUploadState(int uploadState) {
        this.mUploadState = uploadState;
    }

    /**
     * A null argument throws NullPointerException at the first check; only the text "null", in any
     * case, takes the default branch that stores "sedentary 0". Otherwise the text is kept, and
     * fitness is picked by case-sensitive substring, checked sedentary or inactive or empty first,
     * then normal, then sporty, else sedentary; level is the first of the digits 0 to 4 found in
     * that order, else 0. Example: "normal 2" gives normal and 2; "Sporty 3" gives sedentary and
     * 3; "sporty 10" gives level 0 because 0 is checked before 1.
     */
    public void setEstimationMethode(String estimationMethode) {
        Log.i("PatientModel", "setting up estimation method: " + estimationMethode);
        if (!estimationMethode.equalsIgnoreCase("null")) {
            this.mEstimationMethode = estimationMethode;
            if (estimationMethode.contains("sedentary") || estimationMethode.contains("inactive") || estimationMethode.isEmpty()) {
                setFitness("sedentary");
                Log.i("PatientModel", "KEY_SEDENTARY");
            } else if (estimationMethode.contains("normal")) {
                setFitness("normal");
                Log.i("PatientModel", "KEY_NORMAL");
            } else if (estimationMethode.contains("sporty")) {
                setFitness("sporty");
                Log.i("PatientModel", "KEY_SPORTY");
            } else {
                setFitness("sedentary");
            }
            if (estimationMethode.contains("0")) {
                setFitnessLevel(0);
            } else if (estimationMethode.contains("1")) {
                setFitnessLevel(1);
            } else if (estimationMethode.contains("2")) {
                setFitnessLevel(2);
            } else if (estimationMethode.contains("3")) {
                setFitnessLevel(3);
            } else if (estimationMethode.contains("4")) {
                setFitnessLevel(4);
            } else {
                setFitnessLevel(0);
            }
        } else {
            Log.i("PatientModel", "estimation method null");
            setFitness("sedentary");
            setFitnessLevel(0);
            this.mEstimationMethode = "sedentary 0";
        }
    }

    public void setSyncState(int syncState) {
        this.mSyncState = syncState;
    }

    public int getPatientId() {
        return mPatientId;
    }

    public String getName() {
        // Joins the two names with one space; an unset name shows as the text null.
        return mFirstName + " " + mLastName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getCreator() {
        return mCreator;
    }

    public String getDateOfBirth() {
        return mDateOfBirth;
    }

    public String getGender() {
        return mGender;
    }

    public int getWeight() {
        return mWeight;
    }

    public String getFitness() {
        return mFitness;
    }

    public int getFitnessLevel() {
        return mFitnessLevel;
    }

    public double getAge() {
        // Recomputed from mDateOfBirth on every call; nothing is cached.
        return Tools.computeAge(mDateOfBirth);
    }

    public int getUploadState() {
        return mUploadState;
    }

    public String getEstimationMethode() {
        return mEstimationMethode;
    }

    public int getSyncState() {
        return mSyncState;
    }

}
