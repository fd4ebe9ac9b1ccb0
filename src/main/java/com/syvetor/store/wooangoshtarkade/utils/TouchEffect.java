package com.syvetor.store.wooangoshtarkade.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims an enabled view while it is pressed and restores it on release, on cancel or when the
 * finger slides off it. It never consumes the event, so the view's own click handling still runs.
 * The listener keeps no state of its own, so one instance can be shared by many views.
 */
public class TouchEffect implements View.OnTouchListener {
    private static final float PRESSED_ALPHA = 0.7f;
    private static final float NORMAL_ALPHA = 1f;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (v.isEnabled()) {
                    v.setAlpha(PRESSED_ALPHA);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to the view, so leaving its bounds ends the press.
                if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
                    v.setAlpha(NORMAL_ALPHA);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(NORMAL_ALPHA);
                break;
        }
        return false;
    }
}
