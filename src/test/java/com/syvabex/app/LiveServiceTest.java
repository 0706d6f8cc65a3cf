/*
 * Tests the live service end to end. Each test writes an account's feed as JSON lines into the
 * folder named by SYVABEX_LIVE_FEED, starts the service for that account and reports
 * text-to-speech as ready. It then waits while marking each utterance as done. The observer hook
 * records every status the service reports, and the assertions check counters, the event list,
 * spoken text, gift sound playback, stopping and failure.
 */
package com.syvabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LiveServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("live", Context.MODE_PRIVATE);
    private final List<String> statuses = new ArrayList<>();
    private ServiceController<LiveService> service;
    private TextToSpeech speech;

    @Before public void observe() {
        // The static hook is reset before every test and appends each status as it changes.
        LiveService.observer = () -> statuses.add(LiveService.status);
    }

    /** Writes the account's feed and starts LiveService for it as Android does, voice ready. */
    private void start(String account, String... feed) throws IOException {
        // The environment variable must be set, or the File constructor throws
        // NullPointerException.
        File folder = new File(System.getenv("SYVABEX_LIVE_FEED"));
        folder.mkdirs();
        File file = new File(folder, account + ".jsonl");
        // With no lines the feed file is removed, which the not-live test relies on.
        if (feed.length == 0) file.delete();
        else Files.write(file.toPath(), String.join("\n", feed).getBytes(StandardCharsets.UTF_8));
        service = Robolectric.buildService(LiveService.class,
                new Intent(context, LiveService.class).putExtra("username", "@" + account));
        // Creates the service, then delivers one start command with no flags and start id 1.
        service.create().startCommand(0, 1);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Initialisation never finishes by itself under the shadow, so success is reported by hand
        // before the main looper runs.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the condition, answering each utterance as done, as the engine does. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        Views.await(() -> {
            // Marks as done the utterance whose id is the number of texts spoken so far, then
            // checks the condition.
            String latest = String.valueOf(shadowOf(speech).getSpokenTextList().size());
            shadowOf(speech).getUtteranceProgressListener().onDone(latest);
            return condition.getAsBoolean();
        });
    }

    private static String user(String name) {
        // unique_id is the lower-cased name and nickname is the name as given.
        return "\"user\": {\"unique_id\": \"" + name.toLowerCase() + "\", \"nickname\": \"" + name + "\"}";
    }

    private static String gift(String name, int count, boolean streaking) {
        return "{\"delay\": 0.05, \"event\": \"gift\", " + user("Bo") + ", \"gift\": {\"name\": \"" + name
                + "\", \"streakable\": true}, \"repeat_count\": " + count + ", \"streaking\": " + streaking + "}";
    }

    @Test public void monitorTurnsTheFeedIntoCountersEventsAndSpeech() throws Exception {
        // Names are left out of spoken comments, and emojis stay in the spoken text.
        prefs.edit().putBoolean("name_comment", false).putBoolean("emoji", true).commit();
        start("ana",
                "{\"delay\": 0.5, \"event\": \"comment\", " + user("Ana") + ", \"comment\": \"Hola 🎉\"}",
                gift("Rose", 2, true), gift("Rose", 5, false),
                "{\"event\": \"like\", " + user("Cy") + ", \"count\": 15}",
                "{\"event\": \"follow\", " + user("Cy") + "}",
                "{\"event\": \"comment\", " + user("Cy") + ", \"comment\": \"Adiós\"}");
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertTrue(statuses.stream().anyMatch(status -> status.startsWith("En directo")));
        assertEquals("El directo terminó", LiveService.status);
        // Two comments, the gift's final repeat count of 5, one follow and 15 likes. The
        // mid-streak count of 2 adds no gift event.
        assertEquals("[2, 5, 1, 15]", Arrays.toString(LiveService.COUNTS));
        List<String> events = new ArrayList<>();
        LiveService.EVENTS.forEach(event -> events.add(event.type + " " + event.message));
        // Events are listed newest first with a numeric type: 0 comment, 1 gift, 2 follow, 3 like.
        assertEquals("[0 Cy: Adiós, 2 Cy te sigue, 3 Cy dio 15 me gusta, 1 Bo envió 5 × Rose, "
                + "0 Ana: Hola 🎉]", events.toString());
        // Only the comments and the finished gift are spoken; the like and the follow are not.
        assertEquals("[Hola 🎉, Bo envió 5 Rose, Adiós]", shadowOf(speech).getSpokenTextList().toString());
        service.destroy();
        assertEquals("El directo terminó", LiveService.status);
    }

    @Test public void giftsPlayTheirOwnSoundTheGeneralOneOrTheirText() throws Exception {
        Uri rose = Uri.parse("content://sounds/rose"), general = Uri.parse("content://sounds/general");
        // Four gift cases: a sound of its own with a trim range, one falling back to the general
        // sound, one with its switch off, and one whose file cannot be read.
        Uri off = Uri.parse("content://sounds/gg"), broken = Uri.parse("content://sounds/perfume");
        prefs.edit().putString(GiftSounds.fileKey("rose"), rose.toString())
                .putInt(GiftSounds.startKey("rose"), 100).putInt(GiftSounds.endKey("rose"), 300)
                .putString(GiftSounds.fileKey("@general"), general.toString())
                .putString(GiftSounds.fileKey("gg"), off.toString()).putBoolean(GiftSounds.toggleKey("gg"), false)
                .putString(GiftSounds.fileKey("perfume"), broken.toString()).commit();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, rose), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, general), new ShadowMediaPlayer.MediaInfo(400, 0));
        // Setting this source throws, so the player for the broken file fails before it plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, broken), new IOException("unreadable"));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // " ROSE " is trimmed and lower-cased to the key rose. Lion has no file, so it takes the
        // general sound.
        start("bo", gift(" ROSE ", 1, false), gift("Lion", 1, false), gift("GG", 1, false), gift("Perfume", 1, false));
        await(() -> shadowOf(service.get()).isStoppedBySelf() && shadowOf(speech).getSpokenTextList().size() == 2);
        List<String> played = new ArrayList<>();
        players.forEach(player -> played.add(player.getSourceUri() + " " + player.getState() + " " + player.getCurrentPositionRaw()));
        // The rose sound stops at its trim end of 300 ms and the general sound plays its full 400
        // ms. The failed player never got a source.
        assertEquals("[content://sounds/rose END 300, content://sounds/general END 400, null END 0]",
                played.toString());
        // The switched-off gift and the unreadable one fall back to speaking their text.
        assertEquals("[Bo envió 1 GG, Bo envió 1 Perfume]", shadowOf(speech).getSpokenTextList().toString());
    }

    @Test public void disconnectEndsThePythonRun() throws Exception {
        // A 60-second delay keeps the feed running until the stop command arrives.
        start("eva", "{\"delay\": 60, \"event\": \"follow\", " + user("Eva") + "}");
        await(() -> LiveService.status.startsWith("En directo"));
        service.withIntent(new Intent(context, LiveService.class).setAction(LiveService.STOP)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Waits up to 5 s for the service's worker thread to end before checking that it is gone.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("SyvaBex-LIVE")) thread.join(5_000);
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("SyvaBex-LIVE")));
        assertEquals("Desconectado", LiveService.status);
    }

    @Test public void anAccountThatIsNotLiveEndsInAFailure() throws Exception {
        // No feed file is written for this account, so the run fails and the status reports it.
        start("nadie");
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(LiveService.status, LiveService.status.startsWith("No se pudo"));
    }
}
