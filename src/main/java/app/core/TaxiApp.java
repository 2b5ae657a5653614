/*
 * Acts as the Android Application and holds process-wide static state for the taxi client.
 * onCreate records the instance, registers lifecycle callbacks that track the latest activity and
 * count resumed ones, and configures osmdroid storage. It then chooses the server host and calls
 * initApp, which rebuilds the shared controllers, loads configuration, links the API client to the
 * session and starts it with a bundled certificate. The dialog, dial and toast helpers depend on
 * the tracked activity or the application context. The location permission check leads on to the
 * registration prompt. resetApp stops the running parts and clears the guard, so the next initApp
 * builds everything again.
 */
package app.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

import app.core2.AppContext;
import app.location.GeoPoint;
import app.location.LocationTracker;
import app.network.api.ApiClient;
import app.speech.TtsManager;
import app.ui.adapter.MenuAdapter.MenuEntry;
import app.util.AppUtils;
import com.braladex.taxiclient.utils.Navigator;
import com.braladex.taxiclient.utils.Notifications;
import com.braladex.taxiclient.utils.VibrateTimer;

public class TaxiApp extends AppContext {

    /**
     * initApp replaces session, dataManager, orderManager and locationTracker, so references taken
     * earlier point at discarded objects. lastMapCenter and vibrateTimer are never replaced here.
     */
    public static OrderController session = new OrderController();
    public static TaxiConfig dataManager = new TaxiConfig();
    public static ApiClient orderManager = new ApiClient();
    public static LocationTracker locationTracker = new LocationTracker();
    public static GeoPoint lastMapCenter = new GeoPoint();
    public static VibrateTimer vibrateTimer = new VibrateTimer();

    /**
     * Guards initApp so that it rebuilds only on its first call, or on the first call after
     * resetApp.
     */
    private static boolean initialized = false;
    /**
     * Started by initApp and stopped by resetApp; unlike the public singletons it is never
     * replaced.
     */
    private static IdleTimer tariffCache = new IdleTimer();
    private static TaxiApp instance;
    /**
     * Stays null until initApp runs, so dpToPx throws NullPointerException if it is called
     * earlier.
     */
    private static DisplayMetrics displayMetrics;
    /**
     * Raised on each resume and lowered on each pause, so a positive value means at least one
     * activity is in the foreground.
     */
    private static int resumedCount = 0;
    private static MediaPlayer player;
    /**
     * Held weakly so that a finished activity can be collected; once that happens,
     * currentActivity() returns null.
     */
    private static WeakReference<Activity> currentActivity;
    /**
     * Set when the permission explanation is first shown, so the prompt appears at most once per
     * process.
     */
    private static boolean locationRequested = false;
    /**
     * Set only by markPermissionRequested; showRegistrationDialog does nothing until it is true.
     */
    private static boolean registrationRequested = false;

    /**
     * As a non-static inner class, a Settings object can only be created through a TaxiApp
     * instance.
     */
    public class Settings {

        public boolean autoLocate = true;
        public boolean showTips = true;
        public boolean useMockLocation = false;
        public boolean debugLogs = false;
        public boolean testMode = false;
        public GeoPoint defaultCenter = new GeoPoint(84.98, 56.50);
        public int zoomLevel = 12;
        public boolean restoreLastCity = false;
        public boolean useFirebaseRegister = false;
        public int maxHistoryItems = 7;
        public String userPhone = "";
        public boolean corporateMode = false;
        public List<MenuEntry> menuItems = new ArrayList<>();
        public String currencySign = "\u20BD";
        public String[] rubleForms = new String[]{"рубль", "рубля", "рублей"};
        public String[] kopeckForms = new String[]{"копейка", "копейки", "копеек"};
        /**
         * Used by loadCertificate to start the API client; onCreate overrides it when the build is
         * not a release build.
         */
        public String serverHost = "127.0.0.1";
        public String serverPort = "16112";
        public boolean purchasesEnabled = false;
        public boolean addressFirst = false;
        public boolean skipDestination = false;
        public boolean requireOrder = false;
        public boolean saveCards = false;
        public boolean showBanner = false;
        public boolean showBackButton = false;
        public boolean detailsAvailable = false;
        public boolean startWithMap = false;
        public String shareText = "";
    }

    protected Settings settings;

    /**
     * Created, started and resumed each point currentActivity at the given activity, returning
     * early when it is already current so no new WeakReference is allocated. The resume counter
     * changes before that check, so it still counts a repeated resume. Destroy does not clear the
     * reference.
     */
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (currentActivity() == activity) {
                return;
            }
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (currentActivity() == activity) {
                return;
            }
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedCount++;
            if (currentActivity() == activity) {
                return;
            }
            currentActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            resumedCount--;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    public static Activity currentActivity() {
        if (currentActivity == null) {
            return null;
        }
        return currentActivity.get();
    }

    /**
     * Locks the activity to its present orientation by combining the display rotation with which
     * side is longer. For example, ROTATION_90 with width 1920 and height 1080 requests LANDSCAPE,
     * while ROTATION_90 with a taller screen requests REVERSE_PORTRAIT. API levels below 13 use
     * the old width and height getters instead of getSize.
     */
    @SuppressLint("NewApi")
    public static void applyScreenOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        int rotation = display.getRotation();
        int height;
        int width;
        if (Build.VERSION.SDK_INT < 13) {
            height = display.getHeight();
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;
        }
        // Unknown rotation values fall through to the ROTATION_0 branch.
        switch (rotation) {
            case Surface.ROTATION_90:
                if (width > height) {  // natural portrait mode
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {  // natural portrait mode
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {  // natural portrait mode
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case Surface.ROTATION_0:
            default:
                if (height > width) {  // natural portrait mode
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
        }
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 12.5 dp gives 25 px.
     */
    public static int dpToPx(float dp) {
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Compares the shorter screen side in dp with 480. For example, 1080x1920 px at density 3.0
     * gives 360 dp, which returns false. Any exception is logged and also yields false.
     */
    public static boolean isTablet() {
        try {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            float widthDp = Math.min(metrics.heightPixels, metrics.widthPixels) / metrics.density;
            return widthDp >= 480;
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        return false;
    }

    /**
     * Shows only when markPermissionRequested has run, an activity is tracked and dataManager
     * still reports a first start. Both buttons set first start to false, and the positive button
     * first starts registration. Cancelling the dialog without pressing a button leaves the flag
     * unchanged, so the dialog can appear again.
     */
    public static void showRegistrationDialog() {
        if (!registrationRequested) {
            return;
        }
        final Activity activity = TaxiApp.currentActivity();
        if (activity == null) {
            return;
        }
        if (dataManager.isFirstStart()) {

            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle("Регистрация")
                    .setMessage("Для заказа такси необходимо выполнить регистрацию по номеру телефона")
                    .setIcon(android.R.drawable.ic_dialog_info);
            alert.setPositiveButton("Зарегистрировать", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onRegistrationChanged();
                    TaxiApp.dataManager.setFirstStart(false);
                }
            });
            alert.setNegativeButton("Позже", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TaxiApp.dataManager.setFirstStart(false);
                }
            });

            alert.show();
        }
    }

    /**
     * When both permissions are already granted, it moves straight to the registration prompt.
     * Otherwise, even when only one of them is granted, it marks the request as made before
     * showing the explanation, and asks the system with request code 1 only if the user confirms.
     * Because it returns early once locationRequested is set, a declined prompt is not repeated in
     * the same process.
     */
    public static void checkLocationPermission() {
        if (locationRequested) {
            return;
        }
        final Activity activity = TaxiApp.currentActivity();
        if (activity == null) {
            return;
        }
        boolean fineLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (fineLocation && coarseLocation) {
            TaxiApp.markPermissionRequested();
            TaxiApp.showRegistrationDialog();

        } else {
            locationRequested = true;
            AppUtils.showConfirmDialog(activity, "Разрешение", "Для определения текущего адреса, отображения на карте, подбора ближайших объектов и улиц требуется доступ к геоданным.",
                    new Runnable() {
                        @Override
                        public void run() {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                    1);
                        }
                    });
        }
    }

    public static void callSupport() {
        dialPhone(session.getDispatcherPhone());
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call. This
     * needs a tracked activity, because currentActivity() returns null when there is none.
     */
    public static void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity().startActivity(intent);
    }

    public static boolean isAppVisible() {
        return resumedCount > 0;
    }

    public static void initTracking(Context context) {
        locationTracker.start(context);
    }

    /**
     * Releases any earlier player first, so only one sound plays at a time. MediaPlayer.create
     * returns null when it fails, and the NullPointerException that follows is caught and logged.
     * The completion listener releases the finished player, while the field keeps pointing at it
     * until the next call.
     */
    public static void playSound(int resId) {
        try {
            releasePlayer();

            player = MediaPlayer.create(AppContext.getContext(), resId);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });

            player.start();
        } catch (Exception ex) {
            AppUtils.logDebug(ex.toString());
        }
    }

    private static void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The useFirebaseRegister setting chooses between opening the Firebase registration screen and
     * asking the API client for device registration parameters.
     */
    public static void onRegistrationChanged() {
        if (getSettings().useFirebaseRegister) {
            Navigator.openRegisterFirebase(false);
        } else {
            orderManager.requestRegisterDeviceParams();
        }
    }

    public static void markPermissionRequested() {
        registrationRequested = true;
    }

    public static void showToast(String text) {
        Toast toast = Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The order of steps matters. Configuration is loaded before restoreLastCity and the last city
     * are read. The session is added as a listener before the API client starts in
     * loadCertificate, so it receives the client's events from the start. A failure in
     * text-to-speech setup is caught, so it does not undo the steps before it.
     */
    public static void initApp() {
        if (initialized) {
            return;
        }
        initialized = true;
        session = new OrderController();
        dataManager = new TaxiConfig();
        orderManager = new ApiClient();
        locationTracker = new LocationTracker();

        displayMetrics = AppContext.getContext().getResources().getDisplayMetrics();

        dataManager.load();
        if (TaxiApp.getSettings().restoreLastCity) {
            session.cityId = dataManager.getLastFromCity();
        }
        orderManager.addListener(session);

        loadCertificate();
        tariffCache.start();

        Notifications.cancelAll();

        try {
            TtsManager.defaultLocale = new Locale("ru");
            TtsManager.getInstance().setPromptOnMissing(false);
            TtsManager.getInstance().init(AppContext.getContext());
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Reads an X.509 certificate from the asset "server.cer". If reading fails, it logs the
     * message and returns without starting the API client. On success, it starts the client with
     * the host and port from Settings and empty strings for the two middle arguments.
     */
    public static void loadCertificate() {
        Certificate certificate;
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream cerStream = AppContext.getContext().getAssets().open("server.cer");
            certificate = certFactory.generateCertificate(cerStream);
        } catch (Exception ex) {
            AppUtils.logDebug(ex.getMessage());
            return;
        }
        orderManager.start(getSettings().serverHost, getSettings().serverPort, "", "", certificate);
    }

    /**
     * The guard is cleared first, so the next initApp rebuilds even if one of the stop calls below
     * throws. That exception is logged, and the steps after it are skipped.
     */
    public static void resetApp() {
        try {
            initialized = false;

            orderManager.stop();

            clearHistory();
            tariffCache.stop();
            releasePlayer();
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Only stops location updates on the current tracker.
     */
    public static void clearHistory() {
        locationTracker.stopUpdates();
    }

    /**
     * getDimensionPixelSize rounds to whole pixels and keeps any non-zero size at one pixel or
     * more.
     */
    public static int getDimenPx(int resourceId) {
        Resources res = AppContext.getContext().getResources();
        return res.getDimensionPixelSize(resourceId);
    }

    public static TaxiApp getInstance() {
        return instance;
    }

    /**
     * Requires that onCreate has set instance; before that, this call throws NullPointerException.
     */
    public static Settings getSettings() {
        return getInstance().settings;
    }

    /**
     * The instance is stored before super.onCreate, so code reached from there can already call
     * getInstance. osmdroid is given the package name as its user agent and uses cache/osmdroid as
     * its base path and cache/osmdroid/tile for tiles; setup errors are only logged.
     */
    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();

        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        try {
            IConfigurationProvider prefs = Configuration.getInstance();
            prefs.setUserAgentValue(getPackageName());
            File sdCard = new File(getCacheDir().getAbsolutePath(), "osmdroid");
            prefs.setOsmdroidBasePath(sdCard);
            File tilesCache = new File(prefs.getOsmdroidBasePath().getAbsolutePath(), "tile");
            prefs.setOsmdroidTileCache(tilesCache);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        // Must run before isReleaseBuild is read below.
        TaxiConfig.detectDebuggable(AppContext.getContext());

        if (!TaxiConfig.isReleaseBuild()) {
            settings.serverHost = "192.168.0.109";
        }

        // Runs last so that loadCertificate reads the server host after the override above.
        TaxiApp.initApp();
    }
}
