/*
 * Stand-in (stubs/) for Google sign-in's GoogleSignIn. The sign-in screen answers with the extras
 * googleId, idToken and expires (epoch ms); they make the account, which is then the last signed-in
 * one. A result without an account fails with ApiException 12501 (cancelled).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;
    private static GoogleSignInAccount lastSignedInAccount = null;

    /**
     * Options are ignored here, unlike the library, where they set what sign-in requests.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Memory only; the library keeps it across app restarts.
     */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("googleId") == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("googleId"),
                data.getStringExtra("idToken"), data.getLongExtra("expires", 0));
        setLastSignedInAccount(account);
        return Tasks.forResult(account);
    }
}
