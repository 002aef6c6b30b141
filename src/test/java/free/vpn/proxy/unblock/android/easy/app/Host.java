package free.vpn.proxy.unblock.android.easy.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does Android's part in Robolectric and no more: runs the main looper until the app's work is
 * done, and builds the app's own activities that an activity started for a result, handing each
 * result back.
 */
public final class Host {
    public interface Condition {
        boolean holds() throws Exception;
    }

    private Host() {
    }

    public static void idleUntil(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("The app did not get there in time");
            Thread.sleep(20);
        }
    }

    public static void runStartedActivities(Activity from) throws Exception {
        ShadowActivity shadow = shadowOf(from);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            ComponentName component = started.intent.getComponent();
            if (component == null || !component.getPackageName().equals(from.getPackageName()))
                continue;
            Activity child = Robolectric.buildActivity(
                    Class.forName(component.getClassName()).asSubclass(Activity.class), started.intent).setup().get();
            shadow.receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
    }
}
