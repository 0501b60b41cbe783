// Stand-in for Play services' GoogleSignIn: nobody is signed in unless a test's own call to setAccountForTest puts
// an account on the device. Silent sign-in and the sign-in screen's result then succeed with that account; signOut
// signs it out until the next sign-in.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount deviceAccount;
    private static boolean signedIn;

    private GoogleSignIn() {
    }

    /** Test hook: the device's Google account, signed in; null removes it. */
    public static synchronized void setAccountForTest(String displayName, String email, String idToken) {
        deviceAccount = displayName == null && email == null ? null : new GoogleSignInAccount(displayName, email, idToken);
        signedIn = deviceAccount != null;
    }

    /**
     * Ignores the options.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn ? deviceAccount : null;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        // Ignores the scopes, so any non-null account counts as holding them.
        return account != null;
    }

    /** The answer of the sign-in screen: the device's account when the screen returned data. */
    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Ignores the intent's contents, so any non-null data signs in the device account.
        if (data == null || deviceAccount == null) return Tasks.forException(new ApiException("Sign-in cancelled"));
        signedIn = true;
        return Tasks.forResult(deviceAccount);
    }

    static synchronized Task<GoogleSignInAccount> silentSignIn() {
        if (!signedIn) return Tasks.forException(new ApiException("Sign-in required"));
        return Tasks.forResult(deviceAccount);
    }

    static synchronized void signOut() {
        signedIn = false;
    }
}
