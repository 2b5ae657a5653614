/*
 * Repeats an alert made of a sound, an animation on the attached view and an optional one-second
 * vibration, every 2 s after a 5 s delay, until stopped. A java.util.Timer thread fires the ticks
 * and posts message 1 to a Handler, so alert() runs on the thread that created this object. A
 * second start() while running does nothing, and stop() lets a later start() begin a fresh timer.
 */
package com.braladex.taxiclient.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;

import app.core.Preferences;
import app.core.SoundRes;
import app.core.TaxiApp;
import app.animation.AnimationHelper;
import app.core2.AppContext;
import app.util.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

//специальный класс для анимации предупреждений
public class VibrateTimer {
    Timer timer = null;
    private View attachedView;

    /**
     * new Handler() binds to the creating thread's looper, so this object must be built on a
     * thread that has one, such as the main thread.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                alert();
            }
        }
    };

    public void alert() {
        // Failures in sound, animation or vibration are logged, so one failing tick does not stop
        // the later ones.
        try {
            TaxiApp.playSound(SoundRes.alert_sound);
            View view = attachedView;
            if (view != null) {
                AnimationHelper.startAnimation(view);
            }
            if (Preferences.isVibrateEnabled()) {
                final Vibrator vibrator = (Vibrator) AppContext.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrate for 1000 milliseconds
                vibrator.vibrate(1000);
            }
        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    public void start() {
        if (timer != null) return;
        timer = new Timer();
        final int period = 2000;
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer thread; only the message is sent from here, and the view and
                // sound work happen on the handler's thread.
                Message msg = handler.obtainMessage(1);
                handler.sendMessage(msg);
            }
        }, 5000, period);
    }

    public void stop() {
        if (timer != null) {
            // cancel stops future ticks; a message already queued on the handler is not removed.
            timer.cancel();
        }
        timer = null;
    }

    public void setView(View view) {
        // May be null to detach, and alert then skips the animation.
        attachedView = view;
    }
}
