/*
 * Runs when the app process starts: it gathers package, version, locale and device details into
 * static fields and builds the URL-encoded base query string for API calls, then starts
 * AppSettings.Init. Static helpers let other code read strings, API parameters and display metrics
 * without a Context, but they depend on onCreate having set thisInstance and context first.
 * Analytics uses one lazily built tracker, and the send methods do nothing until InitAnalytics has
 * stored it.
 */
package evviVel.Preferences;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import ca.oyetoronto.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;
import java.util.Locale;

import evviVel.Utilities.Logging;

public class App extends Application {
    /**
     * Only InitAnalytics sets this. Each send method checks it for null, so hits sent before that
     * call are dropped.
     */
    static Tracker analyticsTracker;
    public static Context         context;
    /**
     * Stays empty if Init throws before the query string is built.
     */
    public static String          ApiBaseParams="";

    /**
     * These fields keep "_UNKNOWN" when Init fails before reaching them. AppVersion then parses
     * that value to 0 and 0.
     */
    public static String version = "_UNKNOWN";
    public static String Name = "_UNKNOWN";
    String AndroidVersion = "_UNKNOWN";
    String DeviceManufacturer = "_UNKNOWN";
    String DeviceModel = "_UNKNOWN";
    public static String PackageName = "_UNKNOWN";
    public static Locale  locale;
    static PackageInfo    _PackageInfo;
    public static App    thisInstance;
    String Platform = "_UNKNOWN";
    private Resources _Resources;
    private String ApiUser = "_UNKNOWN";
    private String ApiPassword = "_UNKNOWN";

    private Tracker mTracker;   // Google Analytics Tracker

    public static DisplayMetrics DeviceDisplay;

    public void onCreate() {
        super.onCreate();
        Logging.logDebug("App.onCreate", "Application Created");
        context = getApplicationContext();

        // Must be set before Init, because getAppString reads resources through thisInstance.
        App.thisInstance = this;

        Init();
    }

    private void Init() {
        try {
            Logging.logDebug("App.Init", "Initializing Application Information");
            locale = context.getResources().getConfiguration().locale;

            /* load application info */
            PackageName = context.getPackageName();
            _PackageInfo = context.getPackageManager().getPackageInfo(PackageName, 0);
            ApplicationInfo app_info = context.getPackageManager().getApplicationInfo(PackageName, 0);
            Name = context.getPackageManager().getApplicationLabel(app_info).toString();
            // For example, versionName "1.2" and versionCode 7 give "1.2.7", which is the
            // three-part form AppVersion parses.
            version = _PackageInfo.versionName + "." + _PackageInfo.versionCode;

            /* load android version and device info */
            AndroidVersion = android.os.Build.VERSION.RELEASE;
            DeviceManufacturer = android.os.Build.MANUFACTURER;
            DeviceModel = android.os.Build.MODEL;
            // The parts are joined with ^, for example "Android^Maker^Model^7.0".
            Platform = "Android^" + DeviceManufacturer + "^" + DeviceModel + "^" + AndroidVersion;

            // Must be assigned before the getAppString calls below, which read _Resources through
            // thisInstance.
            _Resources = context.getResources();
            ApiUser = getAppString(R.string.apiUser);
            ApiPassword = getAppString(R.string.apiPwd);
            // Each value is URL-encoded as UTF-8, so spaces or & in the app name or version cannot
            // split the query.
            ApiBaseParams = "APIusr="+ URLEncoder.encode(ApiUser,"UTF-8") + "&APIpwd=" + URLEncoder.encode(ApiPassword, "UTF-8") +
                "&AppName=" + URLEncoder.encode(Name, "UTF-8") + "&AppVer=" + URLEncoder.encode(version, "UTF-8");

            // Runs last because the AppSettings preference file name is built from PackageName
            // when that class first loads.
            AppSettings.Init();

        } catch (Exception ex) {
            // Any exception leaves the remaining fields at their defaults and skips
            // AppSettings.Init.
            Logging.logError("App.Init", ex);
        }
    }

    /**
     * Throws NullPointerException if called before onCreate has set thisInstance.
     */
    public static String getAppString(int id) {
        return thisInstance._Resources.getString(id);
    }



    /**
     * Builds a new string on every call by adding the platform and locale to the base params, for
     * example "...&AppPlatform=Android%5E...&Lang=en_US". If encoding fails, the base params are
     * returned unchanged, because params is only reassigned after the whole concatenation
     * succeeds.
     */
    public static String getApiExtParams() {
        String params = App.ApiBaseParams;

        try{
            params = params + "&AppPlatform=" + URLEncoder.encode(thisInstance.Platform, "UTF-8") + "&Lang="+ locale.toString();
        }catch(Exception ex){
            Logging.logError("App.getApiExtParams", ex);
        }
        return params;
    }

    /**
     * Metrics are read from the first activity passed in, and later calls return that same cached
     * object.
     */
    public static DisplayMetrics getDisplayMetrics(AppCompatActivity act) {
        if (DeviceDisplay == null) {
            DeviceDisplay = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(DeviceDisplay);
        }
        return DeviceDisplay;
    }


    /**
     * Synchronized so that two threads calling this at the same time cannot create two trackers.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(R.string.global_tracker);
        }
        return mTracker;
    }

    /**
     * Reuses the single tracker from getDefaultTracker, so calling this again only re-applies the
     * same settings.
     */
    public static void InitAnalytics(Activity act) {
        Logging.logInfo("GoogleAnalytics", "Initializing Analytics Tracker");
        analyticsTracker = thisInstance.getDefaultTracker();
        analyticsTracker.enableAdvertisingIdCollection(true);
        analyticsTracker.enableExceptionReporting(true);
        analyticsTracker.enableAutoActivityTracking(true);
    }

    public static void sendAnalyticsScreen(String name) {
        Tracker t = analyticsTracker;

        if (t != null) {
            t.setScreenName(name);
            t.send(new HitBuilders.ScreenViewBuilder().build());
            Logging.logInfo("GoogleAnalytics", "Screen Name sent: " + name);
        }else {
            Logging.logDebug("GoogleAnalytics", "Analytics Tracker not Available");
        }
    }

    public static void sendAnalyticsEvent(String action, String category) {
        Tracker t = analyticsTracker;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                .setAction(action)
                .setCategory(category)
                .build());
        }
    }

    /**
     * Same as the two-argument form, with a label added to the event.
     */
    public static void sendAnalyticsEvent(String action, String category, String label) {
        Tracker t = analyticsTracker;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                .setAction(action)
                .setCategory(category)
                .setLabel(label)
                .build());
        }
    }

    /**
     * The value is passed to setValue as-is.
     */
    public static void sendAnalyticsEvent(String action, String category, String label, Long value) {
        Tracker t = analyticsTracker;

        if (t != null) {
            t.send(new HitBuilders.EventBuilder()
                .setAction(action)
                .setCategory(category)
                .setLabel(label)
                .setValue(value)
                .build());
        }
    }

}
