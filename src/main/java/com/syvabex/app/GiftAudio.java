package com.syvabex.app;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays one range of a sound file at a time. done or failed runs once on the main thread, and
 * neither runs after stop or a newer play.
 */
final class GiftAudio {
    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Runnable ending;

    /**
     * An endMs of 0 plays to the end of the file.
     */
    void play(Context context, Uri file, int startMs, int endMs, Runnable done, Runnable failed) {
        stop();
        MediaPlayer media = new MediaPlayer();
        player = media;
        Runnable finished = end(media, done);
        Runnable broken = end(media, failed);
        media.setOnCompletionListener(completed -> finished.run());
        media.setOnErrorListener((failing, what, extra) -> {
            broken.run();
            return true;
        });
        media.setOnPreparedListener(prepared -> {
            if (player != media) return;
            prepared.seekTo(startMs);
            prepared.start();
            if (endMs > startMs) {
                ending = finished;
                main.postDelayed(finished, endMs - startMs);
            }
        });
        try {
            media.setDataSource(context, file);
            media.prepareAsync();
        } catch (IOException | RuntimeException unreadable) {
            main.post(broken);
        }
    }

    /**
     * Releases the player and runs the callback, unless stop or a newer play came first.
     */
    private Runnable end(MediaPlayer media, Runnable callback) {
        return () -> {
            if (player != media) return;
            stop();
            callback.run();
        };
    }

    void stop() {
        if (ending != null) main.removeCallbacks(ending);
        ending = null;
        if (player == null) return;
        player.release();
        player = null;
    }
}
