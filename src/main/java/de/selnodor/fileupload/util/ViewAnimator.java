/*
 * Plays an animation resource on a view after a start delay. The view is made visible when the
 * animation starts and, if asked, invisible when it ends, and then an optional callback runs.
 */
package de.selnodor.fileupload.util;

import android.support.annotation.AnimRes;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class ViewAnimator {

    public static void animate(final View view, @AnimRes int anim, long delay) {
        animateWithCallback(view, anim, delay, null, false);
    }

    public static void animateWithCallback(final View view, @AnimRes int anim, long delay, final AnimationCallback callback, final boolean hideOnEnd) {
        // A view without a context gets no animation, and the callback is never called.
        if (view.getContext() == null) {
            return;
        }

        Animation a = AnimationUtils.loadAnimation(view.getContext(), anim);
        a.setStartOffset(delay);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (hideOnEnd) {
                    // Hiding happens before the callback runs, so the callback sees the view
                    // already invisible.
                    view.setVisibility(View.INVISIBLE);
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
        view.startAnimation(a);
    }
}
