// Stand-in for Firebase Crashlytics: there is no Firebase project, so a recorded exception goes nowhere.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        // Never throws; Firebase does when uninitialized.
        return instance;
    }

    public void recordException(Throwable throwable) {
    }
}
