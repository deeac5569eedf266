/*
 * Stand-in for the Play Games sign-in helper BaseGameActivity. The sign-in service is not
 * served here, so this only keeps a signed-in flag: signing in always succeeds at once.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;

public abstract class BaseGameActivity extends Activity {

    private boolean signedIn = false;

    public abstract void onSignInFailed();

    public abstract void onSignInSucceeded();

    public boolean isSignedIn() {
        return signedIn;
    }

    public void beginUserInitiatedSignIn() {
        signedIn = true;
        onSignInSucceeded();
    }

    public void signOut() {
        signedIn = false;
    }
}
