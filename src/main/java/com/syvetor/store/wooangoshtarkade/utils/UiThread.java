package com.syvetor.store.wooangoshtarkade.utils;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class UiThread {
    /**
     * Runs the work on the UI thread, as Activity.runOnUiThread does, while the fragment is still
     * attached to its activity. A request that ends after the user has left the screen has nothing
     * to show, so the work is then dropped, whether the screen was left before or after the post.
     */
    public static void runWhileAttached(final Fragment fragment, final Runnable work) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment.getActivity() != null) {
                    work.run();
                }
            }
        });
    }
}
