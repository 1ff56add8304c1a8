// Stand-in for Fabric's SDK (io.fabric.sdk.android.Fabric), which no registry serves: it holds the
// one member the app calls and starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
