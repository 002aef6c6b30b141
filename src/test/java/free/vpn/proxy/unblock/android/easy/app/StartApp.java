package free.vpn.proxy.unblock.android.easy.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistandin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, against the API stand-in, and prints what the screen shows
 * after the sign-up. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        System.out.println("API stand-in: " + ApiServer.startForApp().url());
        MainActivity main = Host.startApp().get();
        System.out.println("Signed up as " + main.prefs.getString("USER", "") + "; the screen shows:");
        print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
