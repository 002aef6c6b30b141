/*
 * Stands in for the Android system under Robolectric: it runs the main looper until a condition
 * holds, answers the VPN permission request, and builds the app's own activities that another
 * activity started for a result, handing their result codes and intents back. startApp starts
 * ApiServer, launches MainActivity, waits for the home page, runs the activities started during
 * startup such as the profile import, and drops the remaining started intents so each test begins
 * with an empty queue.
 */
package free.vpn.proxy.unblock.android.easy.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import apistandin.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

/**
 * Does Android's part in Robolectric and no more: runs the main looper until the app's work is
 * done, and builds the app's own activities that an activity started for a result, handing each
 * result back.
 */
public final class Host {
    public interface Condition {
        /**
         * An exception thrown here ends idleUntil with that exception.
         */
        boolean holds() throws Exception;
    }

    private Host() {
    }

    /**
     * Launches MainActivity against the API stand-in and runs it until the home page shows after
     * the sign-up, with the profile import done.
     */
    public static ActivityController<MainActivity> startApp() throws Exception {
        ApiServer.startForApp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // Runs the looper until the home fragment exists and has a view, which the sign-up has to
        // reach first.
        idleUntil(() -> main.homeFragment != null && main.homeFragment.getView() != null);
        runStartedActivities(main);
        // Takes and drops every other activity started during startup, so tests see only what they
        // start themselves.
        while (shadowOf(main).getNextStartedActivity() != null)
            ;
        return controller;
    }

    public static void idleUntil(Condition condition) throws Exception {
        // Gives up after 30 seconds of wall time; each round runs 50 ms of looper time, then
        // sleeps 20 ms so background threads can post their results.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The condition is checked only after this idle, so even a condition that already
            // holds costs one round.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.holds())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("The app did not get there in time");
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user's OK in the system's VPN permission dialog, which the app asks for with request 70. */
    public static void grantVpnPermission(Activity from) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // Any other request code fails the test, so the permission request must be the next
        // activity started for a result.
        if (asked.requestCode != 70)
            throw new AssertionError("VPN permission asked with request " + asked.requestCode);
        shadowOf(from).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    public static void runStartedActivities(Activity from) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            ComponentName component = started.intent.getComponent();
            // Activities of other packages, and intents without an explicit component, are skipped
            // and get no result.
            if (component == null || !component.getPackageName().equals(from.getPackageName()))
                continue;
            Activity child = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), started.intent).setup().get();
            // The child has been through setup, so a child that set its result and finished in
            // onCreate has both ready here.
            shadow.receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
    }
}
