/*
 * Carries an app's name, platform, version string, critical-update flag and URI as plain fields,
 * each set through its own setter.
 */
package com.mivovel.evaldm.models;

public class App {

    private String mName;
    private String mPlatform;
    /**
     * Kept as text; no version comparison is done in this class.
     */
    private String mVersion;
    /**
     * Defaults to false, so isCriticalUpdate reports no critical update until
     * setIsCriticalUpdate(true) is called.
     */
    private boolean mIsCriticalUpdate;
    private String mUri;

    public void setName(String name) {
        this.mName = name;
    }

    public void setPlatform(String platform) {
        this.mPlatform = platform;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public void setIsCriticalUpdate(boolean isCriticalUpdate) {
        this.mIsCriticalUpdate = isCriticalUpdate;
    }

    public void setUri(String uri) {
        this.mUri = uri;
    }

    public String getName() {
        return mName;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public String getVersion() {
        return mVersion;
    }

    public boolean isCriticalUpdate() {
        return mIsCriticalUpdate;
    }

}
