/*
 * Tints a progress bar's indeterminate animation with the app's main color. It reads the color
 * through ContextCompat on API 21 and later and through Resources.getColor below that.
 */
package com.syvetor.store.wooangoshtarkade.utils;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import com.syvetor.store.wooangoshtarkade.R;

public class ProgressBarHelper {
    public static void applyMainColorToProgressBar(Activity activity, ProgressBar progressBar) {
        int mainColor;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainColor = ContextCompat.getColor(activity, R.color.main_color);
        }
        else {
            mainColor = activity.getResources().getColor(R.color.main_color);
        }

        progressBar.setIndeterminate(true);
        // SRC_IN keeps the drawable's shape and replaces its colors with mainColor.
        progressBar.getIndeterminateDrawable().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
    }
}
