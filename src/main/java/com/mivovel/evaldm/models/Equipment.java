/*
 * Describes one piece of equipment, with up to six height slots, speed and incline limits, and
 * sync and upload state. The height helpers all read the six slots through getHeightList, which
 * builds a fresh list in slot order, so getHeights, getMaxHeight and getMinHeight always see the
 * current field values. getHeights also caches its derived result in mHeights the first time it
 * runs with no stored count.
 */
package com.mivovel.evaldm.models;

import java.util.ArrayList;

public class Equipment {

    private int mEquipmentId;
    private String mName;
    private String mKind;
    /**
     * A value below 1 means no count was set; getHeights then derives one and writes it back here.
     */
    private int mHeights;
    private String mUser;
    private float mMaximalSpeed;
    private float mMaximalIncline;
    private float mHeight1;
    private float mHeight2;
    private float mHeight3;
    private float mHeight4;
    private float mHeight5;
    private float mHeight6;
    private int mPowerAccuracy;
    private int mUploadState;
    private int mSyncState = 0;

    public void setKind(String kind) {
        this.mKind = kind;
    }

    public void setHeights(int heights) {
        this.mHeights = heights;
    }

    public void setHeight6(float height6) {
        this.mHeight6 = height6;
    }

    public void setHeight5(float height5) {
        this.mHeight5 = height5;
    }

    public void setHeight4(float height4) {
        this.mHeight4 = height4;
    }

    public void setHeight3(float height3) {
        this.mHeight3 = height3;
    }

    public void setHeight2(float height2) {
        this.mHeight2 = height2;
    }

    public void setHeight1(float height1) {
        this.mHeight1 = height1;
    }

    public void setEquipmentId(int id) {
        this.mEquipmentId = id;
    }

    public void setPowerAccuracy(int powerAccuracy) {
        this.mPowerAccuracy = powerAccuracy;
    }

    public void setUser(String user) {
        this.mUser = user;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setUploadState(int uploadState) {
        this.mUploadState = uploadState;
    }

    public void setSyncState(int syncState) {
        this.mSyncState = syncState;
    }

    public void setMaximalSpeed(float maximalSpeed) {
        this.mMaximalSpeed = maximalSpeed;
    }

    public void setMaximalIncline(float maximalIncline) {
        this.mMaximalIncline = maximalIncline;
    }

    public String getKind() {
        return mKind;
    }

    /**
     * When no count is stored, the count becomes one plus the index of the largest positive
     * height, with ties kept at the first slot because the comparison is strict. Example: heights
     * 0.2, 0.4, 0.6, 0, 0, 0 give index 2 and a count of 3; heights 0.5, 0.3, 0, 0, 0, 0 give 1;
     * all heights at or below 0 leave index 0 and also give 1.
     */
    public int getHeights() {
        if (this.mHeights < 1) {
            int index = 0;
            float maxHeight = 0;
            ArrayList<Float> heights = getHeightList();
            for (int i = 0; i < heights.size(); i++) {
                float height = heights.get(i);
                if (height > 0&&height > maxHeight) {
                    index = i;
                    maxHeight = height;
                }
            }
            this.mHeights = index + 1;
        }
        return this.mHeights;
    }

    public String getName() {
        return mName;
    }

    public String getUser() {
        return mUser;
    }

    public int getPowerAccuracy() {
        return mPowerAccuracy;
    }

    public int getEquipmentId() {
        return mEquipmentId;
    }

    public float getHeight1() {
        return mHeight1;
    }

    public float getHeight2() {
        return mHeight2;
    }

    public float getHeight3() {
        return mHeight3;
    }

    public float getHeight4() {
        return mHeight4;
    }

    public float getHeight5() {
        return mHeight5;
    }

    public float getHeight6() {
        return mHeight6;
    }

    public float getMaximalSpeed() {
        return mMaximalSpeed;
    }

    public float getMaximalIncline() {
        return mMaximalIncline;
    }

    public int getUploadState() {
        return mUploadState;
    }

    public int getSyncState() {
        return mSyncState;
    }

    public float getMaxHeight() {
        ArrayList<Float> heightList = getHeightList();
        // Starting at 0 means the result is 0 when no slot is positive.
        float max = 0;
        for (float height : heightList) {
            if (height > max) {
                max = height;
            }
        }
        return max;
    }

    public float getMinHeight() {
        ArrayList<Float> heightList = getHeightList();
        // The scan starts from slot 1 and only replaces it with smaller positive values, so if
        // slot 1 is 0 the result stays 0; with 0.4, 0.2, 0, 0, 0, 0 the result is 0.2.
        float min = heightList.get(0);
        for (float height : heightList) {
            if (height < min && height > 0) {
                min = height;
            }
        }
        return min;
    }

    /**
     * Always returns six entries in slot order 1 to 6, boxed into a new list, so changing the list
     * does not change the fields.
     */
    public ArrayList<Float> getHeightList() {
        ArrayList<Float> heightList = new ArrayList<>();
        heightList.add(this.mHeight1);
        heightList.add(this.mHeight2);
        heightList.add(this.mHeight3);
        heightList.add(this.mHeight4);
        heightList.add(this.mHeight5);
        heightList.add(this.mHeight6);
        return heightList;
    }
}
