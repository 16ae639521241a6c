package com.brariza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("berloga_bg", Context.MODE_PRIVATE);

    static WebView webView(MainActivity activity) { return (WebView) shadowOf(activity).getContentView(); }

    static MainActivity.AndroidAgentBridge bridge(MainActivity activity) {
        return (MainActivity.AndroidAgentBridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidAgent");
    }

    @Test
    public void startOpensPageWithBridgeAndForegroundService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("http://localhost:8080/", shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(webView(activity).getSettings().getJavaScriptEnabled());
        assertTrue(bridge(activity) != null);
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BerlogaBgService.class.getName(), started.getComponent().getClassName());
        assertNull(started.getAction());

        ServiceController<BerlogaBgService> service = Robolectric.buildService(BerlogaBgService.class, started).create();
        assertEquals("Радиоканал на приёме", shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence("android.text").toString());
        service.destroy();
    }

    @Test
    public void bridgeAndForegroundStateReachService() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.AndroidAgentBridge bridge = bridge(activity.get());
        bridge.setToken("tok", 1234L);
        bridge.setActiveRoom("База");
        bridge.setSoundMuted(true);
        bridge.setNotifsEnabled(false);
        bridge.stopSound();
        activity.pause();

        ServiceController<BerlogaBgService> service = Robolectric.buildService(BerlogaBgService.class).create();
        Intent sent, last = null;
        shadowOf(app).getNextStartedService(); // запуск сервиса из onCreate
        while ((sent = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(BerlogaBgService.class.getName(), sent.getComponent().getClassName());
            service.withIntent(sent).startCommand(0, 1);
            last = sent;
        }
        service.destroy();
        assertEquals("tok", prefs.getString("token", ""));
        assertEquals(1234L, prefs.getLong("last_ts", 0));
        assertTrue(prefs.getBoolean("sound_muted", false));
        assertFalse(prefs.getBoolean("notifs_enabled", true));
        assertEquals(BerlogaBgService.ACTION_UPDATE_STATE, last.getAction());
        assertFalse(last.getBooleanExtra("isFg", true));
    }

    @Test
    public void notificationExtrasReachPage() {
        Intent tap = new Intent(app, MainActivity.class).putExtra("openRoom", "Общая волна").putExtra("alertId", "a&1");
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("http://localhost:8080/#room=" + Uri.encode("Общая волна") + "&alert=a%261", shadowOf(webView(activity.get())).getLastLoadedUrl());

        activity.newIntent(new Intent(app, MainActivity.class).putExtra("openRoom", "settings").putExtra("alertId", "upd_5.0"));
        assertEquals("http://localhost:8080/#room=settings&alert=upd_5.0", shadowOf(webView(activity.get())).getLastLoadedUrl());
    }

    @Test
    public void bootStartsServiceOnlyWithToken() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putString("token", "tok").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BerlogaBgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void taskRemovedSetsRestartAlarm() {
        ServiceController<BerlogaBgService> service = Robolectric.buildService(BerlogaBgService.class).create();
        service.get().onTaskRemoved(new Intent());
        service.destroy();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowPendingIntent restart = shadowOf(shadowOf(am).getNextScheduledAlarm().operation);
        assertTrue(restart.isServiceIntent());
        assertEquals(BerlogaBgService.class.getName(), restart.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void fileProviderServesFilesAndRefusesMissing() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
        File file = new File(app.getFilesDir(), "update.apk");
        Files.write(file.toPath(), "APK".getBytes(StandardCharsets.UTF_8));
        Uri uri = BerlogaFileProvider.getUriForFile(app, file);
        assertEquals("content://com.brariza.app.files?path=" + Uri.encode(file.getAbsolutePath()), uri.toString());

        ContentResolver cr = app.getContentResolver();
        assertEquals("application/vnd.android.package-archive", cr.getType(uri));
        assertEquals("application/octet-stream", cr.getType(BerlogaFileProvider.getUriForFile(app, new File("notes"))));
        try (InputStream in = cr.openInputStream(uri)) { assertArrayEquals("APK".getBytes(StandardCharsets.UTF_8), in.readAllBytes()); }
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("update.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3L, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(BerlogaFileProvider.getUriForFile(app, new File(app.getFilesDir(), "none.apk"))));
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(Uri.parse("content://com.brariza.app.files?path=")));
    }
}
