/*
 * Loads the AnimIds.blink animation through the shared AppContext context and starts it on the
 * given view, loading it anew on each call.
 */
package app.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.core.AnimIds;
import app.core2.AppContext;

public class AnimationHelper {
	public static void startAnimation(View v) {
		Animation a = AnimationUtils.loadAnimation(
				AppContext.getContext(), AnimIds.blink);
		v.startAnimation(a);
	}
}
