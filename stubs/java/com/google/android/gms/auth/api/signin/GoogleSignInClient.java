// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth):
// gives the intent of the account picker, which a run answers with GoogleSignIn.buildSignInResultIntent.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    /** The action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("serverClientId", options.getServerClientId())
                .putExtra("requestEmail", options.isEmailRequested());
    }
}
