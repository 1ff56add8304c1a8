// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves: the
// builder the app calls, reporting nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
