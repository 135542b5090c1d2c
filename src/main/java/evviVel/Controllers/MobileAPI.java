/*
 * Init must run before any call, because post reads apiUrl and only Init sets it. Each public call
 * differs only in the method name and form fields it hands to post. Network and HTTP failures
 * reach the caller as IOException.
 */
package evviVel.Controllers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import evviVel.Preferences.App;
import evviVel.Preferences.AppSettings;
import evviVel.Utilities.Logging;

/**
 * Client of the app's API server. Each call posts App.getApiExtParams() and its own values to
 * the server's URL followed by the call's name, and returns the XML reply.
 */
public class MobileAPI {
	/**
	 * Base URL that each method name is appended to, built from API_Url followed by API_Folder.
	 */
	private static String apiUrl;

	/**
	 * Loads the server's URL from the settings, so AppSettings must be loaded first.
	 */
	public static void Init() {
		apiUrl = AppSettings.API_Url + AppSettings.API_Folder;
		Logging.logDebug("MobileAPI.Init", "API URL: " + apiUrl);
	}

	public static String getAppSettings() throws IOException {
		return post("AppSettings", "");
	}

	public static String EnableSipCalling(String clientId, String clientKey, String lineNo, String registeredNo,
			String enable, int callType) throws IOException {
		// Text fields are URL-encoded as UTF-8, and each starts with & because it follows the
		// common parameters.
		return post("EnableSipCalling", "&ClientId=" + URLEncoder.encode(clientId, "UTF-8") + "&ClientKey="
				+ URLEncoder.encode(clientKey, "UTF-8") + "&LineNo=" + URLEncoder.encode(lineNo, "UTF-8")
				+ "&RegisteredNo=" + URLEncoder.encode(registeredNo, "UTF-8") + "&Enable=" + enable + "&CallType="
				+ callType);
	}

	public static String getLanguage() throws IOException {
		return post("Language", "");
	}

	public static String getUiColors() throws IOException {
		return post("UiColors", "");
	}

	private static String post(String method, String params) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(apiUrl + method).openConnection();
		try {
			// Connecting gives up after 15 s and each read after 30 s, so a call can block for a
			// long time. Android also refuses network access on the main thread, so run calls off
			// it.
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = con.getOutputStream()) {
				out.write((App.getApiExtParams() + params).getBytes("UTF-8"));
			}
			// For an HTTP error status getInputStream throws IOException, so only successful
			// replies are returned.
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// read returns -1 at the end of the stream, which ends the loop.
				for (int n; (n = in.read(buf)) > 0;)
					reply.write(buf, 0, n);
				return reply.toString("UTF-8");
			}
		} finally {
			// Runs on success and on any exception, so the connection is always released.
			con.disconnect();
		}
	}
}
