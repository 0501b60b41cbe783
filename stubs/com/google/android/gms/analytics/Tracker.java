// Stand-in for Google Analytics' Tracker: there is no Analytics service, so a hit goes nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    /**
     * Drops every hit.
     */
    public void send(Map<String, String> params) {
    }
}
