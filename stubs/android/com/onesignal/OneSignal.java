/*
 * Stand-in for the outside OneSignal push library (com.onesignal.OneSignal), written from the
 * app's callers only (AppContainer, LoginFragment, RegisterFragment), not from the library's code.
 * There is no push service here: startInit(context).init() does nothing, and idsAvailable(handler)
 * never calls back, so no device id is ever delivered. The callers already handle that case (their
 * id stays null and an empty device_id is sent).
 */
package com.onesignal;

import android.content.Context;

public class OneSignal {

    /** Callback the callers pass to idsAvailable. */
    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    /** Returned by startInit; init() finishes the (empty) setup. */
    public static class Builder {
        private final Context mContext;

        Builder(Context context) {
            mContext = context;
        }

        public void init() {
            // Nothing to set up: push is not available in this build.
        }
    }

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /** Never calls the handler back: there is no push registration, so no ids exist. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        // Intentionally empty.
    }
}
