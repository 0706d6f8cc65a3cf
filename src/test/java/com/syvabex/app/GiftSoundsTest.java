/*
 * Robolectric tests for the gift-sound page: listing sounds, picking and removing a file, the trim
 * dialog, and waveform reading. Audio is faked by a shadow extractor track holding a synthetic
 * one-second signal and a shadow decoder that copies its input to its output, so decoding returns
 * the same PCM bytes. The tests drive the screens through the Views helpers and check what ends up
 * in the "live" preferences and on disk.
 */
package com.syvabex.app;

import static com.syvabex.app.Views.click;
import static com.syvabex.app.Views.dialog;
import static com.syvabex.app.Views.find;
import static com.syvabex.app.Views.open;
import static com.syvabex.app.Views.screen;
import static com.syvabex.app.Views.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.net.Uri;
import android.widget.SeekBar;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GiftSoundsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * These are the same preferences GiftSounds reads, so the values written here are what the
     * screens show.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("live", Context.MODE_PRIVATE);

    /** One second of 8 kHz mono PCM: loud (16384) in its first half, half as loud after. */
    private static byte[] signal() {
        // 8000 frames × 2 bytes per 16-bit sample = 16000 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(16_000).order(ByteOrder.LITTLE_ENDIAN);
        // The sign alternates, but the absolute value stays 16384 for frames 0–3999 and 8192
        // after. Every 10 ms block therefore peaks at 0.5 in the first half and at 0.25 in the
        // second.
        for (int frame = 0; frame < 8_000; frame++) pcm.putShort((short) ((frame % 2 == 0 ? 1 : -1) * (frame < 4_000 ? 16384 : 8192)));
        return pcm.array();
    }

    private Uri audio(String name) {
        Uri file = Uri.parse("content://sounds/" + name);
        // Registers the track under the URI, so an extractor opened on it finds one 8 kHz mono raw
        // track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, file),
                MediaFormat.createAudioFormat("audio/raw", 8_000, 1), signal());
        // The decoder copies each input buffer to its output unchanged, so the decoded PCM equals
        // signal().
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4_096, 4_096, (in, out) -> out.put(in)));
        return file;
    }

    @Test public void soundsPageListsEachSoundWithItsState() {
        prefs.edit().putString(GiftSounds.fileKey("rose"), "content://sounds/rose")
                .putString(GiftSounds.labelKey("rose"), "rosa.mp3")
                .putBoolean(GiftSounds.toggleKey("gg"), false).commit();
        List<String> rows = texts(screen(open("Sonidos de regalos")));
        // Each row reads name, newline, state. A stored label, a switched-off sound and a missing
        // file each show their own state.
        for (String row : new String[] {"Sonido general\nSin audio", "Rose\nrosa.mp3", "GG\nDesactivado", "Lion\nSin audio"})
            assertTrue(row + " in " + rows, rows.contains(row));
    }

    @Test public void pickingStoresTheFileAndRemovingReleasesIt() {
        ActivityController<MainActivity> app = open("Sonidos de regalos");
        click(screen(app), "TikTok\nSin audio");
        click(dialog(), "Elegir audio");
        // Picking must go through the document opener, limited to audio types.
        Intent picker = shadowOf(app.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        Uri picked = Uri.parse("content://sounds/tiktok");
        // The fake cursor answers the display-name query, so the picked file's label comes from
        // here.
        shadowOf(context.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public boolean isNull(int column) { return false; }
            @Override public String getString(int column) { return "tiktok.mp3"; }
            @Override public void close() {}
        });
        shadowOf(app.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, GiftSounds.file(prefs, "tiktok"));
        // The pick must take a persisted read permission, which removal later gives up.
        assertEquals(picked, context.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertTrue(texts(screen(app)).contains("TikTok\ntiktok.mp3"));
        click(screen(app), "TikTok\ntiktok.mp3");
        click(dialog(), "Quitar audio");
        assertNull(GiftSounds.file(prefs, "tiktok"));
        assertNull(prefs.getString(GiftSounds.labelKey("tiktok"), null));
        assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
        assertTrue(texts(screen(app)).contains("TikTok\nSin audio"));
    }

    private void trimDialog(Uri file) {
        prefs.edit().putString(GiftSounds.fileKey("rose"), file.toString())
                .putString(GiftSounds.labelKey("rose"), "rosa.mp3").commit();
        ActivityController<MainActivity> app = open("Sonidos de regalos");
        click(screen(app), "Rose\nrosa.mp3");
        click(dialog(), "Recortar audio");
    }

    /**
     * Calls the listener directly with fromUser true, as a real drag would report.
     */
    private static void drag(String slider, int value) {
        SeekBar bar = find(dialog(), slider);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, value, true);
    }

    @Test public void trimDialogPlaysAndSavesTheSelectionAsAClip() throws Exception {
        Uri rose = audio("rose");
        // Gives the player a 1000 ms duration for the fake file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, rose), new ShadowMediaPlayer.MediaInfo(1000, 0));
        trimDialog(rose);
        // The waveform is read off the main thread, so the test waits for the full length,
        // 0:01.000, to appear.
        Views.await(() -> texts(dialog()).contains("Audio completo · 0:01.000"));
        drag("Inicio del recorte", 250);
        drag("Fin del recorte", 750);
        // 750 − 250 = 500 ms selected.
        assertTrue(texts(dialog()).contains("Selección · 0:00.500"));
        click(dialog(), "Escuchar selección");
        assertTrue(texts(dialog()).contains("Detener muestra"));
        // The sample stops on its own at the end of the selection, and the button label returns.
        Views.await(() -> texts(dialog()).contains("Escuchar selección"));
        click(dialog(), "Guardar recorte");
        // Saving swaps the stored content URI for a file URI of the new clip.
        Views.await(() -> GiftSounds.file(prefs, "rose").getScheme().equals("file"));
        File clip = new File(GiftSounds.file(prefs, "rose").getPath());
        assertEquals(new File(context.getFilesDir(), "gift-clips"), clip.getParentFile());
        assertTrue(clip.getName().startsWith("clip-"));
        byte[] wav = Files.readAllBytes(clip.toPath());
        // Byte offset 24 of the header is the sample rate.
        assertEquals(8_000, ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // Bytes 4000 to 12000 are frames 2000 to 6000, which is 250 to 750 ms at 8 kHz 16-bit
        // mono.
        assertArrayEquals(Arrays.copyOfRange(signal(), 4_000, 12_000), Arrays.copyOfRange(wav, 44, wav.length));
        // The clip is already trimmed, so no trim range is kept for it.
        assertFalse(prefs.contains(GiftSounds.startKey("rose")) || prefs.contains(GiftSounds.endKey("rose")));
    }

    @Test public void aFileWithNoAudioTrackCannotBeTrimmed() throws Exception {
        Uri video = Uri.parse("content://sounds/video");
        // The file has only a video track, so decoding throws and the dialog shows its read-error
        // message.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, video),
                MediaFormat.createVideoFormat("video/avc", 16, 16), new byte[16]);
        trimDialog(video);
        Views.await(() -> texts(dialog()).contains("No se pudo leer la onda de este archivo de audio."));
    }

    @Test public void peaksAreTheScaledLoudnessOfTheSignal() throws Exception {
        // 8000 frames make 100 blocks of 80 frames spread over the bars.
        AudioWaveform waveform = AudioWaveform.read(context, audio("rose"));
        assertEquals(1000, waveform.durationMs);
        float[] expected = new float[waveform.peaks.length];
        // Bars 0–59 map to blocks 0–49, the loud half, and bar 60 starts at block 50, so the
        // halves split exactly.
        Arrays.fill(expected, 0, expected.length / 2, .5f);
        Arrays.fill(expected, expected.length / 2, expected.length, .25f);
        assertArrayEquals(expected, waveform.peaks, 1e-6f);
    }
}
