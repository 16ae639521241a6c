package com.brariza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app against stubs/PdaServer.java, which each test starts on the port of pda_server_url. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("berloga_bg", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private Process server;
    private ServiceController<BerlogaBgService> service;

    private void startServer(String appVersion, String folder) throws Exception {
        stopServer();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PdaServer.java", "8080", appVersion, folder)
            .redirectErrorStream(true).start();
        new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    private void send(String alertLine) throws Exception {
        server.getOutputStream().write((alertLine + "\n").getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().flush();
    }

    private void stopServer() throws Exception {
        if (server != null) { server.destroy(); server.waitFor(); }
    }

    /** The service with the state that the page hands on, token included. */
    private BerlogaBgService startService(Intent state) {
        service = Robolectric.buildService(BerlogaBgService.class).create();
        service.get().onStartCommand(state.setAction(BerlogaBgService.ACTION_UPDATE_STATE)
            .putExtra("token", "tok").putExtra("serverTs", System.currentTimeMillis() - 1000), 0, 1);
        return service.get();
    }

    /** Chat notifications, title to text. */
    private Map<String, String> chats() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("berloga_chat_v3".equals(n.getChannelId())) m.put(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        return m;
    }

    private static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) service.destroy();
        stopServer();
    }

    @Test
    public void alertsBecomeNotificationsOnceAndNoneForActiveRoom() throws Exception {
        startServer("", ".");
        long newest = System.currentTimeMillis() + 60000;
        send("{\"id\":\"a1\",\"from\":\"Волк\",\"room\":\"База\",\"text\":\"Ко мне\",\"isTag\":true}");
        send("{\"id\":\"a2\",\"from\":\"Лис\",\"room\":\"База\",\"text\":\"Помогите\",\"summon\":true}");
        send("{\"id\":\"a3\",\"from\":\"Ёж\",\"room\":\"Лес\",\"text\":\"Привет\"}");
        send("{\"id\":\"a3\",\"from\":\"Ёж\",\"room\":\"Лес\",\"text\":\"Повтор\"}");
        send("{\"id\":\"a4\",\"from\":\"Ёж\",\"room\":\"Бар\",\"text\":\"Тут\",\"ts\":" + newest + "}");
        startService(new Intent().putExtra("isFg", true).putExtra("activeRoom", "Бар"));

        await(() -> prefs.getLong("last_ts", 0) == newest);
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("📡 Вас вызывает Волк!", "Ко мне");
        expected.put("🆘 SOS от Лис!", "Помогите");
        expected.put("📡 Ёж (#Лес)", "Привет");
        assertEquals(expected, chats());
    }

    @Test
    public void tagCallSoundsInBackgroundOnlyUnmuted() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(300, 0));
        List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startServer("", ".");
        BerlogaBgService svc = startService(new Intent().putExtra("isFg", false).putExtra("soundMuted", true));
        send("{\"from\":\"Лис\",\"room\":\"База\",\"text\":\"Тихо\",\"isTag\":true}");
        await(() -> chats().size() == 1);

        svc.onStartCommand(new Intent(BerlogaBgService.ACTION_UPDATE_STATE).putExtra("soundMuted", false), 0, 2);
        send("{\"from\":\"Волк\",\"room\":\"База\",\"text\":\"Ко мне\",\"isTag\":true}");
        await(() -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        assertEquals(1, players.size());
    }

    @Test
    public void newerAppVersionNotifiesOncePerVersion() throws Exception {
        startServer("5.0.0", ".");
        startService(new Intent());
        send("{\"from\":\"Волк\",\"room\":\"База\",\"text\":\"1\"}");
        await(() -> chats().containsKey("📡 Волк (#База)"));
        assertTrue(chats().containsKey("🔄 Обновление BEERлога v5.0.0"));
        Intent open = shadowOf(shadowOf(nm).getNotification("upd_5.0.0".hashCode() & 0x7fffffff).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("settings", open.getStringExtra("openRoom"));
        nm.cancelAll(); // смахнули: следующий опрос с той же версией не напоминает
        send("{\"from\":\"Лис\",\"room\":\"База\",\"text\":\"2\"}");
        await(() -> chats().containsKey("📡 Лис (#База)"));
        assertEquals(1, chats().size());

        startServer("4.9.1", ".");
        nm.cancelAll();
        send("{\"from\":\"Ёж\",\"room\":\"База\",\"text\":\"3\"}");
        await(() -> chats().containsKey("📡 Ёж (#База)"));
        assertEquals(1, chats().size());
    }

    @Test
    public void downloadUpdateShowsProgressAndOpensFile() throws Exception {
        File folder = Files.createTempDirectory("updates").toFile();
        byte[] apk = new byte[100_000];
        new Random(1).nextBytes(apk);
        Files.write(new File(folder, "app.apk").toPath(), apk);
        startServer("", folder.getPath());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(activity.get()).getNextStartedActivity(); // запрос POST_NOTIFICATIONS

        AppTest.bridge(activity.get()).downloadUpdate("http://localhost:8080/app.apk");
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(activity.get()).peekNextStartedActivity() != null;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(AppTest.webView(activity.get())).getLastEvaluatedJavascript().endsWith("(100,100000,100000)"));
        Intent view = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.brariza.app.files", view.getData().toString().replaceAll("\\?.*", ""));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) { assertArrayEquals(apk, in.readAllBytes()); }
        assertNull(shadowOf(activity.get()).getNextStartedActivity());
    }
}
