package pro.zensatro.cardif;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.YandexMetrica;

import pro.zensatro.cardif.database.DatabaseManager;

/**
 * The application: settings of this build, the screen in front, the database and analytics.
 */
public class zensaTroApp extends Application {

    /**
     * Placeholders: this build reports to no real Metrica or Analytics account.
     */
    private static final String METRICA_API_KEY = "00000000-0000-0000-0000-000000000000";
    private static final String ANALYTICS_TRACKING_ID = "UA-00000000-0";

    private static zensaTroApp instance;

    private volatile Activity currentActivity;
    private Tracker tracker;

    public static zensaTroApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DatabaseManager.init(this);
        YandexMetrica.activate(this, METRICA_API_KEY);
    }

    /**
     * The server's root, ending with "/": the system property cardif.host when set, else
     * BuildConfig.HOST.
     */
    public static String getBaseUrl() {
        return System.getProperty("cardif.host", BuildConfig.HOST);
    }

    /**
     * 0 when the build is not tied to one event.
     */
    public int getBrendingEventId() {
        return BuildConfig.BRENDING_ID;
    }

    public int getBrendingOrgId() {
        return BuildConfig.BRENDING_ORG_ID;
    }

    public static boolean isActivityVisible() {
        return instance != null && instance.currentActivity != null;
    }

    /**
     * The screen in front, or null while none is.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void activityResumed(Activity activity) {
        currentActivity = activity;
    }

    public void activityPaused(Activity activity) {
        if (currentActivity == activity)
            currentActivity = null;
    }

    public synchronized Tracker getDefaultTracker() {
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_TRACKING_ID);
        return tracker;
    }

    public void trackScreenView(String screenName) {
        Tracker defaultTracker = getDefaultTracker();
        defaultTracker.setScreenName(screenName);
        defaultTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
