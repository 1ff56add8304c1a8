/*
 * Holds a user's account data: identity fields, a group token, lists of service names and of
 * equipment, patient, session and subscription ids, and start, current and end dates as text.
 * Every setter stores its argument as given, and the list setters keep the caller's list object
 * itself rather than a copy.
 */
package com.mivovel.evaldm.models;

import java.util.ArrayList;

public class User {

    private int mUserId;
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    /**
     * Stored and returned as is; this class neither builds nor checks it.
     */
    private String mGroupToken;
    private String mUsername;
    /**
     * All five lists are null until their setters run; getServices returns the stored list itself,
     * so changes made through it are seen here.
     */
    private ArrayList<String> mServices;
    private ArrayList<Integer> mEquipments;
    private ArrayList<Integer> mPatients;
    private ArrayList<Integer> mSessions;
    private ArrayList<Integer> mSubscriptions;
    /**
     * These three dates are kept as text with no parsing or ordering check, so start, current and
     * end are not compared here.
     */
    private String mStart;
    private String mCurrentDate;
    private String mEnd;

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public void setEquipments(ArrayList<Integer> equipments) {
        this.mEquipments = equipments;
    }

    public void setPatients(ArrayList<Integer> patients) {
        this.mPatients = patients;
    }

    public void setGroupToken(String groupToken) {
        this.mGroupToken = groupToken;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public void setServices(ArrayList<String> services) {
        this.mServices = services;
    }

    public void setSessions(ArrayList<Integer> sessions) {
        this.mSessions = sessions;
    }

    public void setSubscriptions(ArrayList<Integer> subscriptions) {
        this.mSubscriptions = subscriptions;
    }

    public void setStart(String start) {
        this.mStart = start;
    }

    public void setCurrentDate(String currentDate) {
        this.mCurrentDate = currentDate;
    }

    public void setEnd(String end) {
        this.mEnd = end;
    }

    public int getUserId() {
        return mUserId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getGroupToken() {
        return mGroupToken;
    }

    public String getUsername() {
        return mUsername;
    }

    public ArrayList<String> getServices() {
        return mServices;
    }

    public String getStart() {
        return mStart;
    }

    public String getCurrentDate() {
        return mCurrentDate;
    }

    public String getEnd() {
        return mEnd;
    }

}
