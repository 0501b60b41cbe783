// Stand-in for the old Fabric Crashlytics: there is no Crashlytics service, so a logged exception goes nowhere.
package com.crashlytics.android;

public class Crashlytics {
    /**
     * Drops the throwable.
     */
    public static void logException(Throwable throwable) {
    }
}
