package com.syvetor.store.wooangoshtarkade.utils;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;

public class RetrySnackbar {
    /**
     * Shows the screens' connection-error snackbar on the activity's content view, styled with the
     * app font and colours, from any thread. It stays until the user taps its retry action, which
     * runs retry.
     */
    public static void show(final Activity activity, final View.OnClickListener retry) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), "خطا در اتصال", Snackbar.LENGTH_INDEFINITE)
                        .setAction("تلاش مجدد", retry);
                AppContainer appContainer = (AppContainer) activity.getApplication();
                View sbView = snackbar.getView();
                TextView messageTextView = (TextView) sbView.findViewById(R.id.snackbar_text);
                messageTextView.setTextColor(Color.WHITE);
                messageTextView.setTypeface(appContainer.getIranSansBoldTypeFace());
                TextView actionTextView = (TextView) sbView.findViewById(R.id.snackbar_action);
                actionTextView.setTextColor(ContextCompat.getColor(activity, R.color.main_color));
                actionTextView.setTypeface(appContainer.getIranSansBoldTypeFace());
                snackbar.show();
            }
        });
    }
}
