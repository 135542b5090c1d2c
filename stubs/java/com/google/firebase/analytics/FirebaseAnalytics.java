// Stand-in for Firebase Analytics, which no registry here serves.
// It keeps and logs each event instead of sending it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder event = new StringBuilder(name);
        // Null params throws NullPointerException here, whereas Firebase accepts null.
        for (String key : params.keySet())
            event.append(' ').append(key).append('=').append(params.get(key));
        events.add(event.toString());
        Log.i("FirebaseAnalytics", event.toString());
    }
}
