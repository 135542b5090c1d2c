/*
 * Small helpers shared by the app: parsing an XML string into a DOM document, sleeping without
 * losing an interrupt, and reading the owner's name from the device profile. Each catches its own
 * failures and returns a fallback instead of throwing.
 */
package evviVel.Utilities;

import android.database.Cursor;
import android.provider.ContactsContract;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import evviVel.Preferences.App;

public class Utils {
    /**
     * Returns null when the text is null or not well-formed XML.
     */
    public static Document getXmlDocument(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception ex) {
            Logging.logError("Utils.getXmlDocument", ex);
            return null;
        }
    }

    public static void Sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so code after the early return can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The display name of the device owner's profile, or empty when there is none or it can't be read.
     */
    public static String getDeviceOwnerName() {
        // A null cursor is allowed here, because try-with-resources skips closing a null resource.
        try (Cursor c = App.context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null)) {
            String name = c != null && c.moveToFirst() ? c.getString(0) : null;
            if (name != null)
                return name;
        } catch (Exception ex) {
            // Any failure, such as a refused contacts permission, falls through to the empty
            // result.
            Logging.logError("Utils.getDeviceOwnerName", ex);
        }
        return "";
    }
}
