// Stand-in for Crashlytics' core kit (com.crashlytics.android.core.CrashlyticsCore), which no
// registry serves: the builder the app calls, reporting nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
