/*
 * Downloads the language strings through MobileAPI, parses the XML reply, and saves each String
 * element's text under its name attribute in the app's lang.pref file. Saved keys are only added
 * or overwritten, never cleared, so strings missing from a reply keep their old text.
 */
package evviVel.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import evviVel.Controllers.MobileAPI;
import evviVel.Utilities.Logging;
import evviVel.Utilities.Utils;

/**
 * The interface strings of the app's language, downloaded from the server and kept in a private
 * preferences file, one key a string.
 */
public class Lang {
    private Lang() {
    }

    /**
     * Blocks on the download; a failure is logged and the kept strings stay.
     */
    public static void updateFromServer() {
        try {
            NodeList strings = Utils.getXmlDocument(MobileAPI.getLanguage()).getElementsByTagName("String");
            SharedPreferences.Editor editor = App.context.getSharedPreferences(App.PackageName + ".lang.pref", Context.MODE_PRIVATE).edit();
            for (int i = 0; i < strings.getLength(); i++) {
                Element e = (Element) strings.item(i);
                editor.putString(e.getAttribute("name"), e.getTextContent());
            }
            // Nothing is saved unless every element was read. Any earlier exception, including
            // from a null document returned for an unparseable reply, skips this commit.
            editor.commit();
            Logging.logDebug("Lang.updateFromServer", strings.getLength() + " strings received");
        } catch (Exception ex) {
            Logging.logError("Lang.updateFromServer", ex);
        }
    }
}
