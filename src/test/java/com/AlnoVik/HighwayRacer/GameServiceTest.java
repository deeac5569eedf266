/*
 * Robolectric tests for the app's launcher activity. Each test resolves the package's launch
 * intent, checks that it names GameService, and builds the activity with setup(), which runs it
 * through create, start and resume. The tests pin down a counter that gives 1, 2, 3 on successive
 * calls and a click handler that flips the signed-in flag each time.
 */
package com.AlnoVik.HighwayRacer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameServiceTest {

    private GameService launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.AlnoVik.HighwayRacer");
        // A failure here means the launch intent targets another class, not that the activity
        // misbehaves.
        assertEquals(GameService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GameService.class, intent).setup().get();
    }

    @Test
    public void hostStartsTheLauncherActivity() {
        GameService activity = launch();
        assertEquals("com.AlnoVik.HighwayRacer", activity.getPackageName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void getNumberCountsFromOne() {
        GameService activity = launch();
        assertEquals(1, activity.getNumber());
        assertEquals(2, activity.getNumber());
        assertEquals(3, activity.getNumber());
    }

    @Test
    public void onClickTogglesSignIn() {
        GameService activity = launch();
        // The flag starts false, so the first click signs in and the second signs out.
        assertFalse(activity.isSignedIn());
        activity.onClick();
        assertTrue(activity.isSignedIn());
        activity.onClick();
        assertFalse(activity.isSignedIn());
    }
}
