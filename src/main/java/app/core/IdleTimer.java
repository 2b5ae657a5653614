/*
 * Resets the app after it has stayed hidden with no trips for at least a minute. A Timer thread
 * posts a message every two seconds to a Handler, so the idle check runs on the handler's thread
 * rather than the timer's. start and stop may be called repeatedly.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import app.util.AppUtils;

import java.util.Timer;
import java.util.TimerTask;

public class IdleTimer {

    Timer timer = null;
    long idleSince = 0;

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if(msg.what == 1) {
                    checkIdle();
                }
            } catch(Exception e) {
                AppUtils.logException(e);
            }
        }
    };

    private void checkIdle() {
        try {
            if(TaxiApp.isAppVisible()) {
                idleSince = 0;
                return;
            }
            if(TaxiApp.session.hasTrips()) {
                idleSince = 0;
                return;
            }
            // The first hidden, trip-free tick only records the time, and any visible or trip tick
            // clears it, so the idle minute must be unbroken.
            if(idleSince == 0) {
                idleSince = System.currentTimeMillis();
                return;
            }
            long idleMs = System.currentTimeMillis() - idleSince;
            if(idleMs < 60000) {
                return;
            }

            TaxiApp.resetApp();
        } catch(Exception e) {
            AppUtils.logException(e);
        }
    }

    public void start() {
        if(timer != null) {
            return;
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                final Message msg = handler.obtainMessage(1);
                handler.sendMessage(msg);
            }
        };
        // With the 60000 ms first delay plus the 60000 ms idle window, a reset comes no sooner
        // than about two minutes after start.
        timer.schedule(task, 60000, 2000);
    }

    public void stop() {
        if(timer != null) {
            timer.cancel();
        }
        timer = null;
    }
}
