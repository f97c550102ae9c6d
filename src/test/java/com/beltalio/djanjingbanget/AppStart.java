package com.beltalio.djanjingbanget;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric (mvn -B -q test -Dtest=AppStart): launches the launcher
 * activity, does the host's part for the services it starts, and prints the track titles the
 * screen shows. Named so that the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Host host = new Host();

        host.bind(AudioCacheService.class);
        Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.run();

        ViewGroup screen = activity.findViewById(android.R.id.content);
        ViewGroup grid = (ViewGroup) screen.getChildAt(0);
        System.out.println(activity.getClass().getSimpleName() + " shows " + grid.getChildCount() + " tracks:");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
        }
    }
}
