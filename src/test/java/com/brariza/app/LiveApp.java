package com.brariza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Not part of the suite (surefire picks *Test): starts the app in Robolectric against a running
 * stubs/PdaServer.java and prints each notification it posts, for live.seconds (120):
 * mvn -B test -Dtest=LiveApp -Dlive.seconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class LiveApp {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        AppTest.bridge(activity.get()).setToken("demo", System.currentTimeMillis());
        activity.pause();
        ServiceController<BerlogaBgService> service = Robolectric.buildService(BerlogaBgService.class).create();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) service.withIntent(sent).startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        for (long end = System.currentTimeMillis() + Long.getLong("live.seconds", 120) * 1000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (!shown.contains(n) && shown.add(n)) System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " — " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        service.destroy();
    }
}
