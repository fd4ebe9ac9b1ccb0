/*
 * Stand-in for the outside showcase-hint library
 * (uk.co.deanwild.materialshowcaseview.MaterialShowcaseView), written from the app's callers only
 * (activity/HomeActivity, MainActivity, activity/ProductActivity), not from the library's code.
 *
 * What it does: Builder(...).show() puts a translucent dark overlay on top of the activity's
 * content (android.R.id.content) with the content text and a button carrying the dismiss text.
 * When the target view is laid out, its bounds are lightly highlighted and the text is placed just
 * below it (or above it when it sits in the lower half); a null or not yet laid out target simply
 * gets a centred hint. Tapping the button removes the overlay, records the singleUse id as shown
 * (SharedPreferences) and calls onShowcaseDismissed. A hint whose singleUse id was already shown
 * is never shown again. setDelay(ms) delays the show on the main Handler (0 = next message).
 * onShowcaseDisplayed is called once the overlay is on screen.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private static final String PREFS_NAME = "showcase_hints";
    private static final String SHOWN_KEY_PREFIX = "shown_";

    private final Activity mActivity;
    private View mTarget;
    private CharSequence mContentText;
    private CharSequence mDismissText;
    private int mDelay;
    private String mSingleUseId;
    private IShowcaseListener mListener;

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public static class Builder {
        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mView = new MaterialShowcaseView(activity);
        }

        /** The view the hint points at. May be null (e.g. a menu action view not created yet). */
        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            mView.mDismissText = dismissText;
            return this;
        }

        public Builder setContentText(CharSequence contentText) {
            mView.mContentText = contentText;
            return this;
        }

        /** Delay in milliseconds before the hint appears; 0 shows it on the next main-loop turn. */
        public Builder setDelay(int delayMillis) {
            mView.mDelay = delayMillis;
            return this;
        }

        /** Id under which the hint is remembered once dismissed, so it is shown only once. */
        public Builder singleUse(String showcaseId) {
            mView.mSingleUseId = showcaseId;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            mView.mListener = listener;
            return this;
        }

        /** Schedules the hint. Does nothing when its singleUse id has already been shown. */
        public MaterialShowcaseView show() {
            mView.scheduleShow();
            return mView;
        }
    }

    private SharedPreferences prefs() {
        return mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean alreadyShown() {
        return mSingleUseId != null && prefs().getBoolean(SHOWN_KEY_PREFIX + mSingleUseId, false);
    }

    private void scheduleShow() {
        if (alreadyShown()) {
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                display();
            }
        }, Math.max(0, mDelay));
    }

    private void display() {
        if (mActivity.isFinishing() || getParent() != null || alreadyShown()) {
            return;
        }
        View contentView = mActivity.findViewById(android.R.id.content);
        if (!(contentView instanceof ViewGroup)) {
            return;
        }
        ViewGroup content = (ViewGroup) contentView;
        // The same hint may be requested again (e.g. the options menu is rebuilt) while it is
        // still on screen; keep a single copy.
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof MaterialShowcaseView && mSingleUseId != null
                    && mSingleUseId.equals(((MaterialShowcaseView) child).mSingleUseId)) {
                return;
            }
        }
        buildViews(content);
        content.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bringToFront();
        if (mListener != null) {
            mListener.onShowcaseDisplayed(this);
        }
    }

    private void buildViews(ViewGroup content) {
        Context context = getContext();
        int pad = (int) (16 * getResources().getDisplayMetrics().density);

        setBackgroundColor(0xCC000000);
        // Touches must not reach the screen underneath while the hint is up.
        setClickable(true);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(pad, pad, pad, pad);

        TextView text = new TextView(context);
        text.setText(mContentText);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setGravity(Gravity.CENTER);
        box.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button dismiss = new Button(context);
        dismiss.setAllCaps(false);
        dismiss.setText(mDismissText != null ? mDismissText : "OK");
        dismiss.setTextColor(Color.WHITE);
        dismiss.setTypeface(dismiss.getTypeface(), Typeface.BOLD);
        dismiss.setBackgroundColor(0x33FFFFFF);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = pad;
        box.addView(dismiss, buttonParams);

        LayoutParams boxParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

        if (mTarget != null && mTarget.getWidth() > 0 && mTarget.getHeight() > 0) {
            int[] targetPos = new int[2];
            int[] contentPos = new int[2];
            mTarget.getLocationInWindow(targetPos);
            content.getLocationInWindow(contentPos);
            int left = targetPos[0] - contentPos[0];
            int top = targetPos[1] - contentPos[1];

            View highlight = new View(context);
            highlight.setBackgroundColor(0x55FFFFFF);
            LayoutParams highlightParams = new LayoutParams(mTarget.getWidth(), mTarget.getHeight(),
                    Gravity.TOP | Gravity.LEFT);
            highlightParams.leftMargin = left;
            highlightParams.topMargin = top;
            addView(highlight, highlightParams);

            int contentHeight = content.getHeight();
            if (contentHeight <= 0 || top + mTarget.getHeight() / 2 < contentHeight / 2) {
                boxParams.gravity = Gravity.TOP;
                boxParams.topMargin = top + mTarget.getHeight();
            } else {
                boxParams.gravity = Gravity.BOTTOM;
                boxParams.bottomMargin = contentHeight - top;
            }
        }
        addView(box, boxParams);
    }

    private void dismiss() {
        if (!(getParent() instanceof ViewGroup)) {
            return; // already dismissed (e.g. a double tap)
        }
        ((ViewGroup) getParent()).removeView(this);
        if (mSingleUseId != null) {
            prefs().edit().putBoolean(SHOWN_KEY_PREFIX + mSingleUseId, true).apply();
        }
        if (mListener != null) {
            mListener.onShowcaseDismissed(this);
        }
    }
}
