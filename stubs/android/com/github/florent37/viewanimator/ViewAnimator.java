/*
 * Stand-in for the outside view-animation library (com.github.florent37.viewanimator.ViewAnimator),
 * written from the app's callers only (LoginFragment, EditProfileActivity, ProductReviewsActivity,
 * ProductActivity), not from the library's code. It covers the one chain the app uses:
 *     ViewAnimator.animate(view).alpha(from, to).duration(ms).start();
 *     ViewAnimator.animate(view).wave().duration(ms).start();
 * using Android's own ObjectAnimator/AnimatorSet. The steps added to one chain play together.
 * A null view (e.g. a menu action view that does not exist) is accepted and nothing is animated.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    private static final long DEFAULT_DURATION = 300;

    private final View mView;
    private final List<Animator> mAnimators = new ArrayList<>();
    private long mDuration = DEFAULT_DURATION;
    private AnimatorSet mAnimatorSet;

    private ViewAnimator(View view) {
        mView = view;
    }

    /** Starts a chain of animations on the given view. */
    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    /** Animates the view's alpha through the given values, e.g. alpha(0, 1) to fade in. */
    public ViewAnimator alpha(float... values) {
        if (mView != null && values != null && values.length > 0) {
            mAnimators.add(ObjectAnimator.ofFloat(mView, View.ALPHA, values));
        }
        return this;
    }

    /** A short side-to-side sway with a slight tilt that ends where it started. */
    public ViewAnimator wave() {
        if (mView != null) {
            float shift = 8 * mView.getResources().getDisplayMetrics().density;
            mAnimators.add(ObjectAnimator.ofFloat(mView, View.TRANSLATION_X,
                    0f, -shift, shift, -shift / 2, shift / 2, 0f));
            mAnimators.add(ObjectAnimator.ofFloat(mView, View.ROTATION,
                    0f, -10f, 10f, -5f, 5f, 0f));
        }
        return this;
    }

    /** Length of the whole chain in milliseconds. */
    public ViewAnimator duration(long millis) {
        mDuration = millis;
        return this;
    }

    /** Plays every step added so far, together. Does nothing when there is nothing to animate. */
    public ViewAnimator start() {
        if (mAnimators.isEmpty()) {
            return this;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(mAnimators);
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.start();
        return this;
    }
}
