/*
 * Robolectric tests of App and AppSettings against the ApiServer started by Host. They cover the
 * fields App fills at start, the common API parameters and cached display metrics. They also cover
 * analytics hits, the background settings refresh with its language and colour downloads, an error
 * reply, offline behaviour and version comparison. Each test starts from a freshly reset app.
 */
package evviVel.Preferences;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import evviVel.Host;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Before
    public void start() throws Exception {
        Host.start();
    }

    @Test
    public void startFillsAppFieldsAndLoadsSettings() {
        assertEquals("1.2.7", App.version);
        assertEquals("Dialer", App.Name);
        assertEquals("ca.oyetoronto", App.PackageName);
        assertEquals("APIusr=mobileApp&APIpwd=mobileAppPwd&AppName=Dialer&AppVer=1.2.7", App.ApiBaseParams);
        // The URL comes from the preferences Host wrote before onCreate.
        assertEquals(Host.server.url, AppSettings.API_Url);
        assertEquals("1.0.0", AppSettings.LatestVersion);
    }

    @Test
    public void apiExtParamsAddPlatformAndLanguage() {
        // The platform parts are joined by %5E, the URL-encoded caret, and the language comes
        // last.
        assertEquals(App.ApiBaseParams + "&AppPlatform=Android%5E" + android.os.Build.MANUFACTURER + "%5E"
                + android.os.Build.MODEL + "%5E" + android.os.Build.VERSION.RELEASE + "&Lang=en_US", App.getApiExtParams());
    }

    @Test
    public void displayMetricsAreCachedFromTheFirstActivity() throws Exception {
        // When offline, home returns without waiting for a settings refresh.
        Host.offline();
        DisplayMetrics first = App.getDisplayMetrics(Host.home().get());
        assertTrue(first.widthPixels > 0);
        // The second activity gets the very object measured for the first.
        assertSame(first, App.getDisplayMetrics(Host.home().get()));
    }

    @Test
    public void analyticsSendNothingBeforeHomeScreenThenEachHit() throws Exception {
        App.analyticsTracker = null;
        // With no tracker yet, this screen is not recorded, which is why only four hits follow.
        App.sendAnalyticsScreen("Splash");
        Host.offline();
        Host.home();
        App.sendAnalyticsScreen("Home");
        App.sendAnalyticsEvent("Dial", "Call");
        App.sendAnalyticsEvent("Dial", "Call", "VoIP");
        App.sendAnalyticsEvent("Dial", "Call", "VoIP", 3L);
        List<Map<String, String>> hits = App.analyticsTracker.hits;
        assertEquals(4, hits.size());
        assertEquals(Map.of("type", "screenview", "screen", "Home"), hits.get(0));
        // The event carries the last screen sent, and its numeric value is stored as text.
        assertEquals(Map.of("type", "event", "screen", "Home", "action", "Dial", "category", "Call", "label", "VoIP", "value", "3"), hits.get(3));
        // The two-argument event has no label.
        assertNull(hits.get(1).get("label"));
    }

    @Test
    public void settingsRefreshStoresAllValuesAndDownloadsLanguageAndColours() throws Exception {
        AppSettings.updateInBackground();
        // The refresh runs in the background, and the Primary colour arriving marks its end.
        assertTrue(Host.waitFor(() -> UiColors.Colors.containsKey("Primary")));
        assertEquals("42", AppSettings.ResellerId);
        assertEquals("VoIP and long distance dialer", AppSettings.AppDescription);
        assertEquals("https://dialer.example", AppSettings.WebSite);
        assertEquals("2026 Dialer", AppSettings.CopyRight);
        assertEquals("Cheap calls over the internet", AppSettings.AboutText);
        assertEquals("help@dialer.example", AppSettings.CS_Email);
        assertEquals("+1 416 555 0100", AppSettings.CS_Phone);
        assertEquals("20261201", AppSettings.LangResourcesVer);
        assertEquals("20261202", AppSettings.InterfaceColorsVer);
        assertEquals("1.2.9", AppSettings.LatestVersion);
        assertEquals("/mobi/Oye/", AppSettings.API_Folder);
        assertEquals("false", AppSettings.ShowAddFunds);
        assertTrue(AppSettings.AllowFreeCall);
        assertEquals("sig-2026", AppSettings.AppSignature);
        assertEquals("Call", App.context.getSharedPreferences("ca.oyetoronto.lang.pref", Context.MODE_PRIVATE).getString("Call", null));
        // Colours are stored as parsed ARGB integers.
        assertEquals(Color.parseColor("#1565C0"), (int) UiColors.Colors.get("Primary"));
    }

    @Test
    public void settingsUpdateSavesNothingFromAnErrorAndDownloadsOnlyNewVersions() {
        String params = App.ApiBaseParams;
        // A wrong password makes the server answer with an error. The real parameters are restored
        // at once so later calls work.
        App.ApiBaseParams = "APIusr=mobileApp&APIpwd=wrong";
        AppSettings.updateFromServer();
        App.ApiBaseParams = params;
        assertEquals("", AppSettings.ResellerId);
        // Neither the settings nor the stored resource version change.
        assertEquals("20160101", AppSettings.LangResourcesVer);

        // The first good update fetches settings, language and colours; the next one finds the
        // same versions.
        AppSettings.updateFromServer();
        int calls = Host.server.calls.size();
        UiColors.Colors.clear();
        AppSettings.updateFromServer();
        // Only AppSettings is requested when the versions are unchanged.
        assertEquals(List.of("AppSettings"), Host.server.calls.subList(calls, Host.server.calls.size()));
        // Colors still comes back with its two stored entries, reloaded without a download.
        assertEquals(2, UiColors.Colors.size());
    }

    @Test
    public void offlineUpdateInBackgroundDoesNothing() throws Exception {
        Host.offline();
        int calls = Host.server.calls.size();
        AppSettings.updateInBackground();
        // Waits long enough that a request, had one started, would have reached the server.
        Thread.sleep(300);
        assertEquals(calls, Host.server.calls.size());
    }

    @Test
    public void newerVersionComparesMajorThenMinor() {
        AppSettings.LatestVersion = "1.2.9";
        assertTrue(AppSettings.NewerAppVersionAvailable());
        AppSettings.LatestVersion = "1.3.0";
        assertTrue(AppSettings.NewerAppVersionAvailable());
        AppSettings.LatestVersion = "1.1.9";
        assertFalse(AppSettings.NewerAppVersionAvailable());
        AppSettings.LatestVersion = "1.2.7";
        assertFalse(AppSettings.NewerAppVersionAvailable());
        AppSettings.LatestVersion = "1.10.0";
        // Parts compare as numbers, so minor 10 beats minor 2.
        assertTrue(AppSettings.NewerAppVersionAvailable());
        App.version = "_UNKNOWN";
        AppSettings.LatestVersion = "1.0.0";
        // An unreadable installed version counts as older than 1.0.0.
        assertTrue(AppSettings.NewerAppVersionAvailable());
    }
}
