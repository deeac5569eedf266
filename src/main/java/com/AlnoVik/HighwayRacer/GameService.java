/*
 * An activity built on the games base activity that toggles sign-in on click and hands out a
 * rising counter.
 */
package com.AlnoVik.HighwayRacer;

import android.os.Bundle;

import com.google.example.games.basegameutils.BaseGameActivity;

public class GameService extends BaseGameActivity {

    private int number = 0;

    /**
     * Increments before returning, so the first call gives 1, then 2, and so on.
     */
    public int getNumber() {
        number++;
        return number;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSignInFailed() {
    }
    @Override
    public void onSignInSucceeded() {
    }

    /**
     * Each call flips the state: it starts sign-in when signed out and signs out otherwise.
     */
    public void onClick() {
        if (!isSignedIn()) {
            beginUserInitiatedSignIn();
        } else {
            signOut();
        }
    }
}
