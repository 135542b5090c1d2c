// Stand-in for Google Analytics (play-services-analytics), which no registry here serves.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        // This makes a new object on each call, unlike the library's shared instance.
        return new GoogleAnalytics(context.getApplicationContext());
    }

    /** The tracking id is the string resource trackerResId. */
    public Tracker newTracker(int trackerResId) {
        return new Tracker(context.getString(trackerResId));
    }
}
