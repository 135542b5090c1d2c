/*
 * Keeps named interface colours as ARGB integers. updateFromServer downloads the Color elements,
 * parses each with Color.parseColor and saves them in colors.pref, then calls Init. Init copies
 * the whole file into the Colors map that the rest of the app reads. Init also reloads colours
 * saved by an earlier run without any download.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;
import java.util.Map;

import evviVel.Controllers.MobileAPI;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * The interface colours, by name, downloaded from the server and kept in a private preferences file.
 */
public class UiColors {
    public static Map<String, Integer> Colors = new HashMap<>();

    private UiColors() {
    }

    private static SharedPreferences pref() {
        return App.context.getSharedPreferences(App.PackageName + ".colors.pref", Context.MODE_PRIVATE);
    }

    public static void Init() {
        Map<String, Integer> colors = new HashMap<>();
        for (Map.Entry<String, ?> e : pref().getAll().entrySet())
            colors.put(e.getKey(), (Integer) e.getValue());
        // The new map replaces Colors in one assignment, so a reader never sees it half filled.
        // Code still holding the old map keeps the old values.
        Colors = colors;
    }

    /**
     * Blocks on the download; a failure is logged and the kept colours stay.
     */
    public static void updateFromServer() {
        try {
            NodeList colors = Utils.getXmlDocument(MobileAPI.getUiColors()).getElementsByTagName("Color");
            SharedPreferences.Editor editor = pref().edit();
            for (int i = 0; i < colors.getLength(); i++) {
                Element e = (Element) colors.item(i);
                // Text that Color.parseColor can't read throws, which leaves the loop before
                // commit, so none of this reply's colours are saved.
                editor.putInt(e.getAttribute("name"), Color.parseColor(e.getTextContent()));
            }
            editor.commit();
            Init();
        } catch (Exception ex) {
            Logging.logError("UiColors.updateFromServer", ex);
        }
    }
}
