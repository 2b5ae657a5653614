/*
 * Wraps a Runnable in a ResultReceiver so it can be handed to the input method manager and run
 * once a result arrives.
 */
package com.braladex.taxiclient.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

//колбек для выполнения действия после скрытия клавиатуры

class CallbackReceiver extends ResultReceiver {
    Runnable callback;

    /**
     * new Handler() binds to the constructing thread's looper, so the callback runs on that
     * thread.
     */
    public CallbackReceiver(Runnable callback) {
        super(new Handler());
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Runs for any result code; the code and bundle are ignored.
        callback.run();
    }
}
