/*
 * Drives MainActivity under Robolectric the way a Unity game's scripts would: the activity is
 * created and resumed, the echo client is started, views and custom events are sent, and a pause
 * and resume stand in for the game leaving and regaining the foreground.
 */
package uk.co.quarator.istats.unity3d.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs MainActivity with Robolectric as the Android host and makes the calls that a Unity game's
 * scripts make. Not part of `mvn -B test`; run it by name (see README):
 * mvn -q test -Dtest=UnityHostExample -Dcomscore.site=mysite -Dcomscore.url=http://127.0.0.1:8000/c
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playUnitysPart() throws InterruptedException {
        // Set before setup so that Log output from the activity's creation onward is printed to
        // the console too.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start, resume and visible, so the calls below
        // reach a running activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // System.getProperty gives null for a -D flag left off, and that null is passed on as it
        // is.
        activity.startEchoClient("MyGame", "1.0", "0", System.getProperty("comscore.site"),
                System.getProperty("comscore.url"));
        activity.viewEvent("Home");
        activity.viewEvent("Level One", "{\"level\":\"1\"}");
        activity.sendCustomEvent("jump", "player");
        activity.sendCustomEvent("coin", "player", "{\"score\":\"10\"}");
        // Pausing and then resuming runs the activity's onPause and onResume, as when the player
        // leaves and returns to the game.
        controller.pause();
        controller.resume();

        // The comScore library sends on its own thread: let it finish before the host stops
        Thread.sleep(3000);
    }
}
