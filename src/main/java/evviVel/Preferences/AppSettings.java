/*
 * Keeps server-provided app configuration in static fields, mirrored in a private
 * SharedPreferences file. Init loads the cached values, falling back to defaults on first run, and
 * then calls MobileAPI.Init. updateInBackground starts a thread that fetches XML settings, writes
 * them to preferences and reloads the fields. It then refreshes language and UI color resources
 * when their version strings have changed. NewerAppVersionAvailable compares the installed version
 * with the server's latest version through AppVersion.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.w3c.dom.Document;

import evviVel.Controllers.MobileAPI;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Network;
import evviVel.Utilities.Utils;

public class AppSettings {
    /**
     * Evaluated once, when the class loads. App.PackageName must already be set by then, or the
     * file name would start with "_UNKNOWN".
     */
    private static String prefFileName = App.PackageName + ".app.pref";
    public static String  ResellerId, AppDescription, WebSite, CopyRight, AboutText, CS_Email, CS_Phone;
    public static String  LangResourcesVer, InterfaceColorsVer;
    public static String  ShowAddFunds;
    public static String  API_Url, API_Folder;
    /**
     * Boxed, but always assigned from getBoolean, so it is non-null after LoadFromPrefrences.
     */
    public static Boolean AllowFreeCall;
    public static String  LatestVersion;
    static        String  AppSignature;

    /**
     * Cached values are loaded before MobileAPI.Init runs.
     */
    public static void Init() {
        LoadFromPrefrences();
        MobileAPI.Init(); // load special app URL
    }

    private AppSettings() {
    }

    /**
     * Defaults apply to keys that were never saved: on first launch LatestVersion is "1.0.0" and
     * both resource versions are "20160101". The stored keys ApiUrl and ApiFolder differ from the
     * field names.
     */
    private static void LoadFromPrefrences() {
        Logging.logDebug("AppSettings.LoadFromPrefrences","Loading app settings from Shared Preferences...");
        SharedPreferences pref = App.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);

        ResellerId = pref.getString("ResellerId", "");
        AppDescription = pref.getString("AppDescription", "");
        WebSite = pref.getString("WebSite", "");
        CopyRight = pref.getString("CopyRight", "");
        AboutText = pref.getString("AboutText", "");
        CS_Email = pref.getString("CS_Email", "");
        CS_Phone = pref.getString("CS_Phone", "");
        LangResourcesVer = pref.getString("LangResourcesVer", "20160101");
        InterfaceColorsVer = pref.getString("InterfaceColorsVer", "20160101");
        LatestVersion = pref.getString("LatestVersion", "1.0.0");
        API_Url = pref.getString("ApiUrl", ("horizonTalk".toLowerCase().equals("callture") ? "https://bizapi.dialer-service.example" : "https://api.dialer-service.example"));
        API_Folder = pref.getString("ApiFolder", ("horizonTalk".toLowerCase().equals("callture") ? "/mobi/BizApp/" : "/mobi/Oye/"));
        ShowAddFunds = pref.getString("ShowAddFunds", "true");
        AllowFreeCall = pref.getBoolean("AllowFreeCall", false);
        AppSignature = pref.getString("AppSignature", "");
    }

    /**
     * Does nothing when offline and schedules no retry. The thread is not joined, so this returns
     * before the fields are refreshed.
     */
    public static void updateInBackground() {
        if (Network.isConnected())
        {
            Thread th = new Thread(new Runnable() {
                @Override
                public void run() {
                    updateFromServer();
                }             // end run()
            });               // end new Thread

            th.start();       // start thread
        }
    }

    public static void updateFromServer() { // MUST BE Called from BACKGROUND THREAD - see updateInBackground
        Logging.logDebug("AppSettings.updateFromServer", "Updating app settings from Server...");
        // Captured before the fetch so the finally block can tell whether the server sent new
        // resource versions.
        String prevLangVersion = LangResourcesVer;
        String prevColorVersion = InterfaceColorsVer;

        try {
            String response = MobileAPI.getAppSettings();
            Logging.logDebug("AppSettings.updateFromServer","Response Received: "+ response);
            // A null document skips the write, but the finally block still reloads the fields and
            // runs the resource checks.
            Document dom = Utils.getXmlDocument(response);

            // UPDATE SHARED PREFERENCES
            if(dom != null)   {
                SharedPreferences pref = App.context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                // If any tag is missing, item(0) returns null and getTextContent throws. The catch
                // then logs the error and commit is never reached, so the stored settings stay
                // entirely unchanged.
                editor.putString("ResellerId", dom.getElementsByTagName("ResellerId").item(0).getTextContent());
                editor.putString("AppDescription", dom.getElementsByTagName("AppDescription").item(0).getTextContent());
                editor.putString("ApiUrl", dom.getElementsByTagName("ApiUrl").item(0).getTextContent());
                editor.putString("ApiFolder", dom.getElementsByTagName("ApiFolder").item(0).getTextContent());
                editor.putString("WebSite", dom.getElementsByTagName("WebSite").item(0).getTextContent());
                editor.putString("CopyRight", dom.getElementsByTagName("CopyRight").item(0).getTextContent());
                editor.putString("AboutText", dom.getElementsByTagName("AboutText").item(0).getTextContent());
                editor.putString("CS_Email", dom.getElementsByTagName("CS_Email").item(0).getTextContent());
                editor.putString("CS_Phone", dom.getElementsByTagName("CS_Phone").item(0).getTextContent());
                // The server tag names differ from the stored keys: ResourcesVer is stored as
                // LangResourcesVer, InterfaceVer as InterfaceColorsVer, and LatestAndroidVersion
                // as LatestVersion.
                editor.putString("LangResourcesVer", dom.getElementsByTagName("ResourcesVer").item(0).getTextContent());
                editor.putString("InterfaceColorsVer", dom.getElementsByTagName("InterfaceVer").item(0).getTextContent());
                editor.putString("LatestVersion", dom.getElementsByTagName("LatestAndroidVersion").item(0).getTextContent());
                editor.putString("ShowAddFunds", dom.getElementsByTagName("ShowAddFunds").item(0).getTextContent());
                // Boolean.valueOf gives true only for "true" in any letter case; "1" or "yes" give
                // false.
                editor.putBoolean("AllowFreeCall", Boolean.valueOf(dom.getElementsByTagName("AllowFreeCall").item(0).getTextContent()));
                editor.putString("AppSignature", dom.getElementsByTagName("AppSignature").item(0).getTextContent());
                // commit writes synchronously, so the reload in the finally block reads the new
                // values.
                editor.commit();
            }
        }
        catch (Exception ex) {
            Logging.logError("AppSettings.updateFromServer", ex);
        }
        finally {
            // reload latest settings
            LoadFromPrefrences();

            // ******** UPDATE Language if New Version received. *******
            if (!prevLangVersion.equals(LangResourcesVer))
            {
                // Compared after the reload, so a fetch that failed or changed nothing leaves the
                // versions equal and skips this refresh.
                Logging.logDebug("AppSettings.updateFromServer", "Updating Language from Server");

                Lang.updateFromServer(); // current thread
            }

            // ********* UPDATE UI colors **********
            UiColors.Init();

            // UiColors.Init has already run on every update, whether or not this color version
            // changed.
            if (!prevColorVersion.equals(InterfaceColorsVer))
            {
                Logging.logDebug("AppSettings.updateFromServer", "Updating resources from Server");

                UiColors.updateFromServer();  // current thread
            }            // *************************
        }//  end finally
    }

    /**
     * For example, installed "1.2.7" against latest "1.3.0" gives Major 1000002 against 1000003,
     * so the result is true. With the default latest "1.0.0", the result is false.
     */
    public static boolean NewerAppVersionAvailable() {
        AppVersion installedVer = new AppVersion(App.version);
        AppVersion latestVer = new AppVersion(AppSettings.LatestVersion);

        boolean b = latestVer.IsNewerThan(installedVer);

        Logging.logInfo("Startup.AppVersionCheck", (b ? "New version available." : "Latest version installed") + "  Installed ver: " + installedVer.ver + "    Latest ver: " + latestVer.ver);
        return b;
    }

    /**
     * Parses "a.b.c" into Major = a.b as one number (a * 1000000 + b, so 1.10 is above 1.9) and
     * Minor = c, e.g. "1.2.7" gives 1000002 and 7.
     * Fields that cannot be parsed stay 0, so "_UNKNOWN" gives 0 and 0 and any positive latest
     * version counts as newer.
     */
    static class AppVersion
    {
        long Major;
        long Minor;
        String ver;

        public AppVersion(String v) {
            try {
                ver = v;
                String[] parts = ver.split("\\.");
                Major = Long.parseLong(parts[0]) * 1000000 + Long.parseLong(parts[1]);
                Minor = Long.parseLong(parts[2]);
            }
            catch (Exception ex ) {
            }
        }

        /**
         * For example, "1.2.10" against "1.2.7" has equal Major values, and Minor 10 beats 7, so
         * it is newer. Equal versions return false.
         */
        public boolean IsNewerThan(AppVersion otherVer) {
            if (this.Major > otherVer.Major)
                return true;

            // minor part only counts when the major part is not older
            if (this.Major < otherVer.Major)
                return false;

            if (this.Minor > otherVer.Minor)
                return true;

            return false;
        }
    }
}
