/*
 * Starts the background service whenever this receiver gets a broadcast, but only if a token is
 * stored in the same preferences file the service polls with.
 */
package com.brariza.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Uses the same preferences name as PREFS in BerlogaBgService; an empty token means
            // the service is not started.
            SharedPreferences sp = context.getSharedPreferences("berloga_bg", Context.MODE_PRIVATE);
            String token = sp.getString("token", "");
            if (token != null && !token.isEmpty()) {
                Intent svc = new Intent(context, BerlogaBgService.class);
                // On API 26+ the service must be started as a foreground service; its onCreate
                // then calls startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(svc);
                } else {
                    context.startService(svc);
                }
            }
        } catch (Exception ignored) {}
    }
}
