/*
 * Stand-in for the outside Fabric library (io.fabric.sdk.android.Fabric), written from the app's
 * callers only (AppContainer: Fabric.with(this, new Crashlytics())), not from the library's code.
 * Crash reporting is not available here: with(...) accepts the kits and does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        // Nothing to start: no crash-report service in this build.
    }
}
