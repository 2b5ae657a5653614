/*
 * Holds the application Context in a static field once onCreate runs, so static code can read
 * strings and show toasts; showToastOnMain posts through the static Handler because toasts appear
 * only on the main thread.
 */
package app.core2;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import app.util.AppUtils;

public class AppContext extends Application {
    private static Context context;
    /**
     * Created when the class loads, so it posts to the looper of the thread that loaded it.
     */
    private static final Handler handler = new Handler();

    public static String getResourceString(int resId) {
        return getContext().getString(resId);
    }

    public static void showToastOnMain(final String message) {
        AppContext.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.showToastMessage(getContext(), message);
            }
        });
    }

    public static Context getContext() {
        return AppContext.context;
    }

    public static final void runOnMainThread(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.context = getApplicationContext();
    }
}
