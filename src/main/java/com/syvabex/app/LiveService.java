/*
 * Monitors a live stream for one username by running a Python module on a background thread, and
 * turns each event it reports into counters, a recent-event list and queued alerts that are spoken
 * or played as gift sounds. Python calls Session.onEvent with JSON, and the call is posted to the
 * main looper, where receive updates the static COUNTS, EVENTS and status that the UI reads after
 * refresh runs observer. Alerts play one at a time, and each completion or failure callback posts
 * back to the main looper and calls playNext.
 */
package com.syvabex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveService extends Service {
    static final String PREFS = "live";
    static final String STOP = "com.syvabex.app.STOP";
    static final String OPEN_MONITOR = "com.syvabex.app.OPEN_MONITOR";
    /**
     * receive trims EVENTS from the tail, so at most this many events remain, newest first.
     */
    static final int RECENT_LIMIT = 10;
    /**
     * TYPES and LABELS are parallel arrays with the same index as COUNTS and RecentEvent.type;
     * queueAlert speaks the first two types by default because receive passes index < 2.
     */
    static final String[] TYPES = {"comment", "gift", "follow", "like"};
    static final String[] LABELS = {"Comentarios", "Regalos", "Seguidores", "Me gusta"};
    /**
     * These are static so the UI can read them without a service reference; onStartCommand resets
     * them at each new start.
     */
    static final long[] COUNTS = new long[TYPES.length];
    static final ArrayDeque<RecentEvent> EVENTS = new ArrayDeque<>();
    static boolean active;
    static String status = "Desconectado";
    static String voiceWarning = "";
    static Runnable observer;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds pending alerts, capped by the "queue" preference; when it is full the oldest alert is
     * dropped.
     */
    private final ArrayDeque<Alert> alertQueue = new ArrayDeque<>();
    private final GiftAudio giftAudio = new GiftAudio();
    /**
     * Callbacks compare against this field, so events and stop requests from an earlier session's
     * thread are ignored after it is replaced or cleared.
     */
    private Session current;
    private TextToSpeech speech;
    private boolean voiceReady;
    private Voice defaultVoice;
    private List<Voice> voices;
    private SharedPreferences prefs;
    private Notification.Builder notification;
    /**
     * Each speak call takes the next counter value as its id; utterance holds the id in progress,
     * or null when idle, and finishVoice ignores any other id.
     */
    private int nextUtterance;
    private String utterance;
    private Runnable voiceCheck;
    /**
     * Both are non-null only while a gift sound plays.
     */
    private Alert playingGift;
    private Uri playingFile;
    /**
     * On any preference change during a gift sound, this re-resolves the gift's sound key and
     * file; if the gift no longer maps to a sound or now maps to a different file, it stops
     * playback and moves on to the next alert. The changed key itself is not examined.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener soundSettings =
            (changed, key) -> {
                if (playingGift == null) return;
                String soundKey = GiftSounds.resolveKey(changed, playingGift.gift);
                if (soundKey == null || !playingFile.equals(GiftSounds.file(changed, soundKey))) {
                    giftAudio.stop();
                    playingGift = null;
                    playingFile = null;
                    playNext();
                }
            };

    @Override public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Registered here and unregistered first in onDestroy, so the listener spans the service's
        // lifetime.
        prefs.registerOnSharedPreferenceChangeListener(soundSettings);
    }
    @Override public IBinder onBind(Intent ignored) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the STOP action shuts the service down.
        if (intent == null || STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only one session runs at a time; later start commands are ignored while one is active,
        // whatever username they carry.
        if (current != null) return START_NOT_STICKY;
        String username = intent.getStringExtra("username");
        if (username == null || username.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "live", "Monitor de TikTok LIVE", NotificationManager.IMPORTANCE_LOW));
        // Request codes 1 and 2 keep the two PendingIntents distinct; the open intent brings the
        // existing MainActivity forward with the OPEN_MONITOR action.
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class)
                        .setAction(OPEN_MONITOR)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disconnect = PendingIntent.getService(this, 2,
                new Intent(this, LiveService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        Drawable logoDrawable = getDrawable(R.drawable.syvabex_logo);
        // setLargeIcon is given a bitmap, so the logo drawable is rendered into a 108 by 108 ARGB
        // bitmap.
        Bitmap logo = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
        logoDrawable.setBounds(0, 0, logo.getWidth(), logo.getHeight());
        logoDrawable.draw(new Canvas(logo));
        notification = new Notification.Builder(this, "live")
                .setSmallIcon(R.drawable.ic_broadcast)
                .setLargeIcon(logo)
                .setColor(getColor(R.color.syvabex_red))
                .setContentTitle("Monitor de TikTok LIVE")
                .setSubText(username)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "Abrir SyvaBex", open).build())
                .addAction(new Notification.Action.Builder(null, "Desconectar", disconnect).build());
        EVENTS.clear();
        Arrays.fill(COUNTS, 0L);
        active = true;
        status = "Iniciando conexión";
        // Notification id 1 is reused by receive to update the status text in place.
        startForeground(1, buildNotification());
        refresh();
        voiceWarning = "Preparando la voz…";
        // The init callback is posted to the main looper so the voice fields change on the same
        // thread as the rest of the state; the speech null check drops a callback that arrives
        // after onDestroy.
        speech = new TextToSpeech(this, result -> main.post(() -> {
            if (speech != null && result == TextToSpeech.SUCCESS) {
                // setLanguage returns 0 or higher when the language, country or variant is
                // available and a negative code otherwise, so any supported Spanish variant counts
                // as ready.
                voiceReady = speech.setLanguage(new Locale("es")) >= TextToSpeech.LANG_AVAILABLE;
                if (voiceReady) {
                    defaultVoice = speech.getVoice();
                    voices = VoiceOptions.available(speech);
                    voiceWarning = "";
                }
                else voiceWarning = "Instala una voz en español en los ajustes de voz de Android.";
                // Done, error and stop all route to finishVoice, which acts only for the current
                // utterance id.
                speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    @Override public void onDone(String id) { finishVoice(id); }
                    @Override public void onError(String id) {
                        main.post(() -> {
                            voiceWarning = "La voz no está disponible. Revisa los ajustes de voz de Android.";
                            refresh();
                        });
                        finishVoice(id);
                    }
                    @Override public void onStop(String id, boolean interrupted) { finishVoice(id); }
                });
            } else if (speech != null) voiceWarning = "No se pudo iniciar la voz. Revisa el motor de voz en los ajustes de Android.";
            refresh();
        }));

        Session session = new Session();
        current = session;
        new Thread(() -> runPython(username, session), "SyvaBex-LIVE").start();
        return START_NOT_STICKY;
    }

    /**
     * Python is started once per process under a class lock, then live_bridge.run receives the
     * session; whenever run returns or throws, the service stops if this session is still current.
     */
    private void runPython(String username, Session session) {
        try {
            synchronized (Python.class) {
                if (!Python.isStarted()) Python.start(new AndroidPlatform(getApplicationContext()));
            }
            if (!session.isStopped()) {
                Python.getInstance().getModule("live_bridge").callAttr("run", username, session);
            }
        } catch (RuntimeException error) {
            Log.e("SyvaBex", "Python LIVE monitor failed", error);
            main.post(() -> {
                if (current == session) status = "No se pudo iniciar el monitor de TikTok LIVE";
            });
        } finally {
            main.post(() -> { if (current == session) stopSelf(); });
        }
    }

    public final class Session {
        /**
         * Volatile because onDestroy writes it on the main thread while the Python thread reads
         * it.
         */
        private volatile boolean stopped;
        public boolean isStopped() { return stopped; }
        public void onEvent(String json) {
            // This check avoids posting after a stop; the check inside the post catches a stop
            // that lands before the post runs.
            if (stopped) return;
            main.post(() -> {
                if (current == this && !stopped) receive(json);
            });
        }
    }

    /**
     * Both "type" and "text" are required; if either is missing, JSONException is logged and the
     * event dropped. A status only re-notifies when its text changes, and unknown types return
     * before refresh.
     */
    private void receive(String json) {
        try {
            JSONObject root = new JSONObject(json);
            String type = root.getString("type");
            String text = root.getString("text");
            if ("status".equals(type)) {
                if (!status.equals(text)) {
                    status = text;
                    getSystemService(NotificationManager.class).notify(1, buildNotification());
                }
            } else {
                int index = Arrays.asList(TYPES).indexOf(type);
                if (index < 0) return;
                // A missing, zero or negative count adds 1; a like event with count 15 adds 15.
                COUNTS[index] += Math.max(1, root.optLong("count", 1));
                EVENTS.addFirst(new RecentEvent(index, text));
                while (EVENTS.size() > RECENT_LIMIT) EVENTS.removeLast();
                queueAlert(root, type, index < 2);
            }
            refresh();
        } catch (JSONException error) {
            Log.w("SyvaBex", "Invalid event", error);
        }
    }

    private Notification buildNotification() {
        // The shared builder is reused, so each build replaces the previous content text and
        // expanded text.
        return notification
                .setContentText(status)
                .setStyle(new Notification.BigTextStyle().bigText(status + "\nSyvaBex sigue escuchando en segundo plano."))
                .build();
    }

    /**
     * Text is produced only when the voice is ready and the per-type preference is on; a gift
     * counts as playable if GiftSounds resolves a key for its name. Capacity comes from "queue"
     * clamped to 1 through 10 (default 3): with 3 pending and capacity 3, the oldest is removed
     * before the new one is added.
     */
    private void queueAlert(JSONObject root, String type, boolean spokenByDefault) {
        String gift = "gift".equals(type) ? root.optString("gift_name") : null;
        String text = voiceReady && prefs.getBoolean(type, spokenByDefault) ? voiceText(root) : "";
        boolean playableGift = gift != null && GiftSounds.resolveKey(prefs, gift) != null;
        if (text.isEmpty() && !playableGift) return;
        int capacity = Math.max(1, Math.min(10, prefs.getInt("queue", 3)));
        while (alertQueue.size() >= capacity) alertQueue.removeFirst();
        alertQueue.addLast(new Alert(gift, text));
        playNext();
    }

    private String voiceText(JSONObject root) {
        String type = root.optString("type");
        // Builds one of four field names, such as "full_plain" or "anonymous_speech", from the
        // per-type name preference and the emoji preference.
        String author = prefs.getBoolean("name_" + type, true) ? "full" : "anonymous";
        String mode = prefs.getBoolean("emoji", false) ? "_speech" : "_plain";
        String output = root.optString(author + mode).trim().replaceAll("\\s+", " ");
        // Length is counted in code points so the cut never splits a surrogate pair; a
        // 150-code-point text keeps 117 code points plus "...", 120 in all.
        int points = output.codePointCount(0, output.length());
        if (points > 120) {
            int end = output.offsetByCodePoints(0, 117);
            output = output.substring(0, end) + "...";
        }
        return output;
    }

    /**
     * Returns while a sound or utterance is active. Otherwise it takes alerts in order: one with a
     * resolvable sound file plays that sound, one with text and a ready voice is spoken, and any
     * other is discarded.
     */
    private void playNext() {
        if (utterance != null || playingGift != null) return;
        while (!alertQueue.isEmpty()) {
            Alert alert = alertQueue.removeFirst();
            String sound = alert.gift == null ? null : GiftSounds.resolveKey(prefs, alert.gift);
            Uri file = sound == null ? null : GiftSounds.file(prefs, sound);
            if (file != null) {
                playingGift = alert;
                playingFile = file;
                // Start and end offsets default to 0; the first callback reports a normal finish
                // and the second a sound problem, which lets finishGift fall back to speech.
                giftAudio.play(this, file,
                        prefs.getInt(GiftSounds.startKey(sound), 0),
                        prefs.getInt(GiftSounds.endKey(sound), 0),
                        () -> finishGift(alert, false),
                        () -> finishGift(alert, true));
                return;
            }
            if (voiceReady && !alert.text.isEmpty()) {
                speak(alert.text);
                return;
            }
        }
    }

    private void speak(String text) {
        // Voice settings are applied on every utterance, so preference changes take effect on the
        // next alert; QUEUE_FLUSH discards anything the engine still holds.
        VoiceOptions.apply(speech, defaultVoice, voices, prefs);
        utterance = String.valueOf(++nextUtterance);
        if (speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utterance) == TextToSpeech.ERROR) {
            voiceWarning = "No se pudo leer el mensaje. Revisa la voz seleccionada y su conexión.";
            refresh();
            finishVoice(utterance);
        }
        String speakingId = utterance;
        // Watchdog in case the engine never reports completion
        voiceCheck = new Runnable() {
            private int silentChecks;
            @Override public void run() {
                if (speech == null || !speakingId.equals(utterance)) return;
                // The first check runs 5 s after speaking starts and then every second; a check
                // while the engine is speaking resets the count, so a silent engine is released
                // after 5 checks, about 9 s at the earliest.
                silentChecks = speech.isSpeaking() ? 0 : silentChecks + 1;
                if (silentChecks >= 5) finishVoice(speakingId);
                else main.postDelayed(this, 1_000);
            }
        };
        main.postDelayed(voiceCheck, 5_000);
    }

    /**
     * Stale callbacks for an alert that is no longer playing, for example after soundSettings
     * stopped it, are ignored.
     */
    private void finishGift(Alert alert, boolean soundIssue) {
        main.post(() -> {
            if (playingGift != alert) return;
            playingGift = null;
            playingFile = null;
            if (soundIssue && voiceReady && !alert.text.isEmpty()) speak(alert.text);
            else playNext();
        });
    }

    /**
     * Clears the watchdog and current id before moving on; the id match stops late or duplicate
     * engine callbacks from starting a second alert.
     */
    private void finishVoice(String id) {
        main.post(() -> {
            if (id == null || !id.equals(utterance)) return;
            if (voiceCheck != null) main.removeCallbacks(voiceCheck);
            voiceCheck = null;
            utterance = null;
            playNext();
        });
    }

    private void stopVoice() {
        if (voiceCheck != null) main.removeCallbacks(voiceCheck);
        voiceCheck = null;
        alertQueue.clear();
        giftAudio.stop();
        playingGift = null;
        playingFile = null;
        // Clearing utterance before speech.stop makes the resulting onStop callback find no
        // matching id and do nothing.
        utterance = null;
        if (speech != null) speech.stop();
    }

    static void refresh() {
        if (observer != null) observer.run();
    }

    @Override public void onDestroy() {
        prefs.unregisterOnSharedPreferenceChangeListener(soundSettings);
        if (current != null) {
            // Marking the session stopped makes the Python thread's later events drop; its final
            // stop post also does nothing because current is cleared.
            current.stopped = true;
            current = null;
        }
        stopVoice();
        voiceReady = false;
        voiceWarning = "";
        if (speech != null) {
            speech.shutdown();
            speech = null;
        }
        active = false;
        // Error and stream-ended statuses survive so the UI can still show why the monitor
        // stopped.
        if (!status.startsWith("No se pudo") && !status.equals("El directo terminó")) status = "Desconectado";
        refresh();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * gift is null for non-gift events and text is empty when the alert should not be spoken.
     */
    private static final class Alert {
        final String gift;
        final String text;

        Alert(String gift, String text) {
            this.gift = gift;
            this.text = text;
        }
    }

    static final class RecentEvent {
        /**
         * Index into TYPES and LABELS.
         */
        final int type;
        final String message;

        RecentEvent(int type, String message) {
            this.type = type;
            this.message = message;
        }
    }
}
