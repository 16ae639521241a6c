/*
 * Keeps a foreground service alive that long-polls the chat server for alerts and turns new ones
 * into high-priority notifications, optionally playing a bundled sound through MediaPlayer.
 * onCreate restores the mute and notification flags, posts the ongoing notification, loads
 * remembered alert ids and then starts a daemon thread that repeats pollOnceLong. The activity
 * steers the service with onStartCommand intents, which set volatile flags that the poll thread
 * reads and write the token and settings to preferences. The same preferences file holds the poll
 * cursor last_ts, the seen-id list and the last announced version, so all of these survive a
 * restart.
 */
package com.brariza.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BerlogaBgService extends Service {
    /**
     * Fallback origin that getBaseServerUrl returns when the string resource is missing or has no
     * scheme or host.
     */
    private static final String BASE_URL = "http://203.0.113.10:8080";
    private static final String CHANNEL_ID = "berloga_bg_keep";
    /**
     * Chat alerts use their own high-importance channel, separate from the quiet keep-alive
     * channel.
     */
    private static final String CHAT_CHANNEL_ID = "berloga_chat_v3";
    private static final String PREFS = "berloga_bg";
    /**
     * Id of the ongoing notification handed to startForeground.
     */
    private static final int FG_NOTIF_ID = 1009;

    /**
     * Actions read by onStartCommand: the first only stops the current sound, the second applies
     * whichever state extras are present.
     */
    public static final String ACTION_STOP_SOUND = "com.brariza.app.ACTION_STOP_SOUND";
    public static final String ACTION_UPDATE_STATE = "com.brariza.app.ACTION_UPDATE_STATE";

    // Управляемые из активности состояния
    private volatile boolean clientForeground = false;
    /**
     * soundMuted and notifsEnabled are persisted and reloaded in onCreate, while clientForeground
     * and activeRoom live only in memory and fall back to their defaults after a restart until the
     * activity sends an update.
     */
    private volatile boolean soundMuted = false;
    private volatile boolean notifsEnabled = true;
    private volatile String activeRoom = "";
    
    // Текущий фоновый медиа-плеер
    private MediaPlayer activeBgPlayer;

    /**
     * Cleared in onDestroy; pollLoop checks it on every pass and again after an interrupted sleep.
     */
    private volatile boolean running = true;
    private Thread pollThread;

    /**
     * Insertion-ordered ids of alerts already handled. It is changed only under the instance lock
     * and is capped at 120 entries by markSeenIfNew.
     */
    private final Set<String> seenIds = new LinkedHashSet<>();

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        // The stored flags are read before the poll thread starts, so the first poll already
        // respects them.
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            soundMuted = sp.getBoolean("sound_muted", false);
            notifsEnabled = sp.getBoolean("notifs_enabled", true);
        } catch (Exception ignored) {}
        // Called from onCreate because startForegroundService callers, such as BootReceiver on API
        // 26+, expect startForeground to follow quickly.
        startFgNotification();
        // Seen ids are loaded before polling begins, so alerts shown before a restart are not
        // shown again.
        loadSeenIds();
        pollThread = new Thread(this::pollLoop, "BerlogaPushLoop");
        // Daemon thread; onDestroy ends it by clearing running and interrupting it.
        pollThread.setDaemon(true);
        pollThread.start();
    }

    /**
     * Parses the comma-joined list written by markSeenIfNew and skips empty pieces, so "a,,b" adds
     * a and b. It is synchronized because the poll thread changes the same set.
     */
    private synchronized void loadSeenIds() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String raw = sp.getString("seen_ids", "");
            if (!raw.isEmpty()) {
                for (String id : raw.split(",")) if (!id.isEmpty()) seenIds.add(id);
            }
        } catch (Exception ignored) {}
    }

    private String getBaseServerUrl() {
        try {
            String serverUrl = getString(R.string.pda_server_url);
            if (serverUrl != null && !serverUrl.isEmpty()) {
                Uri uri = Uri.parse(serverUrl);
                if (uri != null && uri.getScheme() != null && uri.getHost() != null) {
                    int port = uri.getPort();
                    return uri.getScheme() + "://" + uri.getHost() + (port > 0 ? ":" + port : "");
                }
            }
        } catch (Exception ignored) {}
        return BASE_URL;
    }

    /**
     * Compares dotted versions part by part as numbers after stripping non-digits. A missing, null
     * or unparsable part counts as 0. So "1.10" vs "1.9" compares 10 with 9 and is positive, and
     * "2.0" vs "2" is 0.
     */
    private static int compareVersions(String a, String b) {
        String[] ap = (a == null ? "0" : a).split("\\.");
        String[] bp = (b == null ? "0" : b).split("\\.");
        for (int i = 0, n = Math.max(ap.length, bp.length); i < n; i++) {
            int av = 0, bv = 0;
            try { if (i < ap.length) av = Integer.parseInt(ap[i].replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
            try { if (i < bp.length) bv = Integer.parseInt(bp[i].replaceAll("[^0-9]", "")); } catch (Exception ignored) {}
            if (av != bv) return Integer.compare(av, bv);
        }
        return 0;
    }

    /**
     * Returns true and records the id when it is new. A null or empty id always counts as new and
     * is never stored. When the set exceeds 120 entries, the oldest insertions are removed first,
     * and each new id rewrites the whole list to preferences.
     */
    private synchronized boolean markSeenIfNew(String id) {
        if (id == null || id.isEmpty()) return true;
        if (seenIds.contains(id)) return false;
        seenIds.add(id);
        while (seenIds.size() > 120) {
            String first = seenIds.iterator().next();
            seenIds.remove(first);
        }
        try {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("seen_ids", TextUtils.join(",", seenIds)).apply();
        } catch (Exception ignored) {}
        return true;
    }

    private void startFgNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only on API 26+. Minimum importance, no sound and no badge keep the
            // permanent notification unobtrusive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Фоновая связь BEERлога", NotificationManager.IMPORTANCE_MIN);
                ch.setSound(null, null);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            // Tapping the ongoing notification opens MainActivity.
            PendingIntent pi = PendingIntent.getActivity(this, 10, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
            b.setContentTitle("BEERлога КПК")
             .setContentText("Радиоканал на приёме")
             .setSmallIcon(R.mipmap.ic_launcher)
             .setContentIntent(pi)
             .setOngoing(true);
            startForeground(FG_NOTIF_ID, b.build());
        } catch (Exception ignored) {}
    }

    /**
     * Waits 400 ms after a good round, because the server call itself blocks for the long-poll
     * window, and backs off to 4 s after a failure. An interrupt only ends the loop once running
     * is false; otherwise it just cuts the sleep short.
     */
    private void pollLoop() {
        while (running) {
            boolean ok = false;
            try { ok = pollOnceLong(); } catch (Exception ignored) {}
            try {
                Thread.sleep(ok ? 400 : 4000);
            } catch (InterruptedException ie) {
                if (!running) break;
            }
        }
    }

    /**
     * Performs one long-poll round. It returns true on success or when no token is stored, and
     * false on a non-200 reply or any exception, so pollLoop chooses its delay from the result.
     */
    private boolean pollOnceLong() {
        HttpURLConnection con = null;
        try {
            SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
            String token = sp.getString("token", "");
            // Without a token it waits 2.5 s and reports success, so together with the 400 ms loop
            // delay it checks again about every 2.9 s until the activity supplies one.
            if (token == null || token.isEmpty()) {
                Thread.sleep(2500);
                return true;
            }

            long lastTs = sp.getLong("last_ts", 0);
            // With no cursor yet, polling starts from the current time, so older alerts are not
            // replayed.
            if (lastTs <= 0) {
                lastTs = System.currentTimeMillis();
                sp.edit().putLong("last_ts", lastTs).apply();
            }

            // The server is asked to hold the request for up to 25 s; the 34 s read timeout leaves
            // margin above that.
            URL url = new URL(getBaseServerUrl() + "/api/push/poll?since=" + lastTs + "&wait=25000");
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(7000);
            con.setReadTimeout(34000);
            con.setRequestProperty("Authorization", "Bearer " + token);

            int code = con.getResponseCode();
            // A non-200 reply makes pollLoop back off for 4 s.
            if (code != 200) {
                con.disconnect();
                return false;
            }

            BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = r.readLine()) != null) sb.append(ln);
            r.close();
            con.disconnect();
            con = null;

            JSONObject o = new JSONObject(sb.toString());
            long serverTs = o.optLong("serverTs", 0);
            
            // Проверка апдейтера
            String sv = o.optString("appVersion", "");
            // Used only if the package info lookup fails.
            String currentV = "4.9.5";
            try {
                PackageManager pm = getPackageManager();
                PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                currentV = pi.versionName;
            } catch (Exception e) {}
            String pushedV = sp.getString("pushed_ver", "");
            // Builds whose version name starts with "PDA" never get the update notice. pushed_ver
            // is saved even when notifications are off, so each server version is announced at
            // most once. For example, current "4.9.5" vs server "4.10.0" compares 9 < 10 and
            // notifies once with id "upd_4.10.0".
            boolean isPdaVer = currentV.startsWith("PDA");
            if (!sv.isEmpty() && !isPdaVer && compareVersions(currentV, sv) < 0 && !sv.equals(pushedV)) {
                sp.edit().putString("pushed_ver", sv).apply();
                if (notifsEnabled) {
                    // Silent notice, because sound id 0 skips playback; "settings" is passed as
                    // the room to open.
                    showBgPush("🔄 Обновление BEERлога v" + sv, "Нажмите, чтобы открыть и обновить приложение", 0, "settings", "upd_" + sv);
                }
            }

            JSONArray alerts = o.optJSONArray("alerts");
            // The cursor advances past every alert's ts, including duplicates and suppressed ones,
            // so they are not requested again.
            long maxTs = lastTs;
            if (alerts != null && alerts.length() > 0) {
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject a = alerts.getJSONObject(i);
                    String id = a.optString("id", "");
                    long tts = a.optLong("ts", 0);
                    if (tts > maxTs) maxTs = tts;
                    // Dedup runs before the notifsEnabled check, so alerts that arrive while
                    // notifications are off are marked seen and are never shown later.
                    if (!markSeenIfNew(id)) continue;
                    if (!notifsEnabled) continue;
                    
                    String alertRoom = a.optString("room", "Общая волна");
                    boolean isTag = a.optBoolean("isTag", false);
                    boolean isSummon = a.optBoolean("summon", false);
                    
                    // Если мы сейчас в этой комнате на переднем плане, уведомление не показываем.
                    if (clientForeground && alertRoom.equals(activeRoom)) continue;
                    
                    String peer = a.optString("from", "Сталкер");
                    String text = a.optString("text", "");
                    
                    // A tag takes priority over a summon, and a summon over a plain message, which
                    // shows the room name.
                    String title = isTag ? "📡 Вас вызывает " + peer + "!" : (isSummon ? "🆘 SOS от " + peer + "!" : "📡 " + peer + " (#" + alertRoom + ")");
                    int sndRes = 0;
                    // When muted, sndRes stays 0 and showBgPush plays nothing.
                    if (!soundMuted) {
                        if (isTag) sndRes = R.raw.tag_call;
                        else if (isSummon) sndRes = R.raw.summon;
                        else sndRes = R.raw.message;
                    }
                    showBgPush(title, text, sndRes, alertRoom, id);
                }
            }
            // serverTs moves the cursor forward even on rounds with no alerts, using the server's
            // clock. Only a forward move is saved.
            if (serverTs > maxTs) maxTs = serverTs;
            if (maxTs > lastTs) {
                sp.edit().putLong("last_ts", maxTs).apply();
            }
            return true;
        } catch (Exception e) {
            if (con != null) try { con.disconnect(); } catch (Exception ignored) {}
            return false;
        } finally {
            if (con != null) try { con.disconnect(); } catch (Exception ignored) {}
        }
    }

    /**
     * Stops and releases the current player. On any exception the reference is still dropped so a
     * later sound can start. The instance lock serialises this with the completion listener and
     * showBgPush.
     */
    private synchronized void stopBgSound() {
        try {
            if (activeBgPlayer != null) {
                if (activeBgPlayer.isPlaying()) {
                    activeBgPlayer.stop();
                }
                activeBgPlayer.release();
                activeBgPlayer = null;
            }
        } catch (Exception e) {
            activeBgPlayer = null;
        }
    }

    /**
     * Posts a chat notification and may play soundResId. Both the channel and the builder have
     * system sound disabled, so MediaPlayer is the only audio source.
     */
    private void showBgPush(String title, String text, int soundResId, String chatRoom, String alertId) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CHAT_CHANNEL_ID, "Берлога Чат (без системного звука)", NotificationManager.IMPORTANCE_HIGH);
                ch.setSound(null, null);
                ch.enableVibration(true);
                nm.createNotificationChannel(ch);
            }
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, which then receives
            // openRoom and alertId.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (chatRoom != null && !chatRoom.isEmpty()) intent.putExtra("openRoom", chatRoom);
            if (alertId != null && !alertId.isEmpty()) intent.putExtra("alertId", alertId);
            // The request code comes from the room's hash masked to non-negative, so alerts for
            // one room share a PendingIntent and FLAG_UPDATE_CURRENT gives it the latest extras. A
            // null room uses 0.
            PendingIntent pi = PendingIntent.getActivity(this, chatRoom != null ? chatRoom.hashCode() & 0x7fffffff : 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CHAT_CHANNEL_ID) : new Notification.Builder(this);
            b.setContentTitle(title)
             .setContentText(text)
             .setSmallIcon(R.mipmap.ic_launcher)
             .setSound(null)
             .setContentIntent(pi)
             .setAutoCancel(true);
            // Deriving the id from the alert id makes a repost of the same alert replace its
            // notification. Without an alert id, the current time masked to a positive int is
            // used.
            int nid = (alertId != null && !alertId.isEmpty()) ? (alertId.hashCode() & 0x7fffffff) : (int) (System.currentTimeMillis() & 0x7fffffff);
            nm.notify(nid, b.build());
            
            // Воспроизведение своего звука КПК только когда приложение не на переднем плане
            if (soundResId != 0 && !clientForeground && !soundMuted && notifsEnabled) {
                stopBgSound();
                MediaPlayer mp = MediaPlayer.create(this, soundResId);
                if (mp != null) {
                    mp.setLooping(false);
                    // The listener releases its own player and clears the field only if it still
                    // points to that player, so a newer sound started in the meantime keeps its
                    // reference.
                    mp.setOnCompletionListener(mp1 -> {
                        try { mp1.release(); } catch (Exception ignored) {}
                        synchronized (BerlogaBgService.this) {
                            if (activeBgPlayer == mp1) activeBgPlayer = null;
                        }
                    });
                    synchronized (this) {
                        activeBgPlayer = mp;
                    }
                    mp.start();
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String act = intent.getAction();
            if (ACTION_STOP_SOUND.equals(act)) {
                stopBgSound();
            } else if (ACTION_UPDATE_STATE.equals(act)) {
                SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
                SharedPreferences.Editor ed = sp.edit();
                boolean shouldSaveSync = false;
                // Each extra is applied only if present, so the activity can send partial updates.
                if (intent.hasExtra("isFg")) {
                    clientForeground = intent.getBooleanExtra("isFg", false);
                }
                if (intent.hasExtra("activeRoom")) {
                    activeRoom = intent.getStringExtra("activeRoom");
                }
                if (intent.hasExtra("soundMuted")) {
                    soundMuted = intent.getBooleanExtra("soundMuted", false);
                    ed.putBoolean("sound_muted", soundMuted);
                    shouldSaveSync = true;
                }
                if (intent.hasExtra("notifsEnabled")) {
                    notifsEnabled = intent.getBooleanExtra("notifsEnabled", true);
                    ed.putBoolean("notifs_enabled", notifsEnabled);
                    shouldSaveSync = true;
                }
                
                // Сохраняем токен в настройки для бэкграунда
                if (intent.hasExtra("token")) {
                    String t = intent.getStringExtra("token");
                    ed.putString("token", t == null ? "" : t);
                    long cur = sp.getLong("last_ts", 0);
                    long ts = intent.getLongExtra("serverTs", 0);
                    if (cur <= 0 && ts > 0) {
                        ed.putLong("last_ts", ts);
                    }
                    ed.apply();
                } else if (shouldSaveSync) {
                    ed.apply();
                }
                
                // Если приложение на переднем плане, звук выключен или уведомления отключены, гасим фоновый звук
                if (clientForeground || soundMuted || !notifsEnabled) {
                    stopBgSound();
                }
            }
        }
        return START_STICKY; // Если сервис убит — Android перезапустит его сам
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            Intent restartIntent = new Intent(getApplicationContext(), BerlogaBgService.class);
            PendingIntent restartPi = PendingIntent.getService(getApplicationContext(), 1011, restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartPi);
            }
        } catch (Exception ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // running is cleared before the interrupt, so pollLoop exits instead of starting another
        // round.
        running = false;
        stopBgSound();
        if (pollThread != null) pollThread.interrupt();
        super.onDestroy();
    }
}
