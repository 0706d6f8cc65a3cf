/*
 * Lets the user choose a start and end inside an audio file, play that span, and save it as a new
 * clip. A background thread reads the waveform, and the result is handed to the main thread, which
 * builds the editor. Two sliders write the shared start and end fields, and a custom view redraws
 * the waveform from them. Saving copies the range to a new file on a second thread, then points
 * the stored file entry at that file and clears the stored range, restoring the old values if the
 * commit fails. Dismissing the dialog interrupts both threads and stops any preview.
 */
package com.syvabex.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

final class GiftTrimDialog {
  private final Context context;
  private final SharedPreferences prefs;
  private final String key;
  private final Uri file;
  private final GiftAudio preview;
  /**
   * Worker threads post their results through this handler so that views are only touched on the
   * main thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Stays null until the waveform has loaded, and showEditor and WaveView read it only after that.
   */
  private AudioWaveform audio;
  /**
   * Selection bounds in milliseconds; showEditor and RangeListener keep start below end.
   */
  private int start;
  private int end;

  GiftTrimDialog(Context context, SharedPreferences prefs, String key, Uri file,
      GiftAudio preview) {
    this.context = context;
    this.prefs = prefs;
    this.key = key;
    this.file = file;
    this.preview = preview;
  }

  void show(Runnable dismissed, Runnable replaced) {
    ScrollView scroller = new ScrollView(context);
    LinearLayout body = new LinearLayout(context);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(18), dp(12), dp(18), dp(12));
    scroller.addView(body);
    TextView loading = label(body, "Cargando la onda del audio…");

    AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle("Recortar audio")
        .setView(scroller)
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Guardar recorte", null)
        .create();
    dialog.show();
    // The button exists only after show(). Setting its click listener directly, rather than
    // through the builder, stops the dialog from closing on its own when the user taps save.
    Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    save.setEnabled(false);

    // A one-element array lets the click lambda record the writer thread, so the dismiss listener
    // can interrupt it later.
    final Thread[] writer = new Thread[1];
    save.setOnClickListener(view -> writer[0] = saveClip(dialog, save, replaced));
    Thread reader = new Thread(() -> {
      try {
        AudioWaveform waveform = AudioWaveform.read(context.getApplicationContext(), file);
        main.post(() -> {
          // If the dialog was closed while the file was being read, the loaded waveform is
          // dropped.
          if (!dialog.isShowing()) return;
          audio = waveform;
          body.removeView(loading);
          showEditor(body);
          save.setEnabled(true);
        });
      } catch (InterruptedException cancelled) {
        // The interrupt comes from dismissal, so the flag is restored and nothing is shown.
        Thread.currentThread().interrupt();
      } catch (IOException | RuntimeException unreadable) {
        main.post(() -> {
          if (dialog.isShowing()) {
            loading.setText("No se pudo leer la onda de este archivo de audio.");
          }
        });
      }
    }, "SyvaBex-AudioWaveform");
    dialog.setOnDismissListener(closed -> {
      reader.interrupt();
      if (writer[0] != null) writer[0].interrupt();
      preview.stop();
      dismissed.run();
    });
    reader.start();
  }

  private Thread saveClip(AlertDialog dialog, Button save, Runnable replaced) {
    preview.stop();
    // The bounds are copied now, so slider moves during the save cannot change the range being
    // written.
    int selectionStart = start;
    int selectionEnd = end;
    save.setEnabled(false);
    save.setText("Guardando…");
    Thread writer = new Thread(() -> {
      try {
        File saved = AudioWaveform.saveClip(
            context.getApplicationContext(), file, selectionStart, selectionEnd);
        main.post(() -> {
          // The new file is thrown away if the dialog has closed or the preference no longer names
          // the file that was trimmed.
          if (!dialog.isShowing() || !file.equals(GiftSounds.file(prefs, key))) {
            saved.delete();
            if (dialog.isShowing()) dialog.dismiss();
            return;
          }
          // The previous range is kept so it can be written back if the swap below fails.
          int oldStart = prefs.getInt(GiftSounds.startKey(key), 0);
          int oldEnd = prefs.getInt(GiftSounds.endKey(key), 0);
          // commit() runs synchronously, so the outcome is known here. The range keys are removed
          // because the saved file already holds only the selection.
          boolean ready = prefs.edit()
              .putString(GiftSounds.fileKey(key), Uri.fromFile(saved).toString())
              .remove(GiftSounds.startKey(key))
              .remove(GiftSounds.endKey(key))
              .commit();
          if (!ready) {
            prefs.edit()
                .putString(GiftSounds.fileKey(key), file.toString())
                .putInt(GiftSounds.startKey(key), oldStart)
                .putInt(GiftSounds.endKey(key), oldEnd)
                .apply();
            saved.delete();
            saveFailed(save);
            return;
          }
          replaced.run();
          dialog.dismiss();
        });
      } catch (InterruptedException cancelled) {
        Thread.currentThread().interrupt();
      } catch (IOException | RuntimeException unwritable) {
        main.post(() -> {
          if (!dialog.isShowing()) return;
          saveFailed(save);
        });
      }
    }, "SyvaBex-GuardarRecorte");
    writer.start();
    return writer;
  }

  private void saveFailed(Button save) {
    save.setText("Guardar recorte");
    save.setEnabled(true);
    Toast.makeText(context, "No se pudo guardar el recorte", Toast.LENGTH_SHORT).show();
  }

  private void showEditor(LinearLayout body) {
    // The stored start is clamped into 0 to duration minus 1, so for a 5000 ms file a stored 7000
    // becomes 4999.
    start = Math.max(0, Math.min(audio.durationMs - 1, prefs.getInt(GiftSounds.startKey(key), 0)));
    int savedEnd = prefs.getInt(GiftSounds.endKey(key), 0);
    // A stored end of 0 means the full length. For start 4999 and a stored end of 3000, the result
    // is 3000, which is then raised to 5000.
    end = savedEnd == 0 ? audio.durationMs : Math.min(savedEnd, audio.durationMs);
    end = Math.max(start + 1, end);

    label(body, "Audio completo · " + time(audio.durationMs));
    WaveView waveform = new WaveView();
    body.addView(waveform, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(100)));
    TextView startLabel = label(body, "Inicio · " + time(start));
    SeekBar startBar = slider(body, "Inicio del recorte", start);
    TextView endLabel = label(body, "Fin · " + time(end));
    SeekBar endBar = slider(body, "Fin del recorte", end);
    TextView selected = label(body, "Selección · " + time(end - start));
    startBar.setOnSeekBarChangeListener(
        new RangeListener(true, startLabel, selected, waveform));
    endBar.setOnSeekBarChangeListener(
        new RangeListener(false, endLabel, selected, waveform));

    Button listen = new Button(context);
    listen.setAllCaps(false);
    resetListen(listen);
    body.addView(listen);
  }

  /**
   * The button becomes a stop control while the selection plays, and it switches back when
   * playback finishes or fails.
   */
  private void playSelection(Button listen) {
    listen.setText("Detener muestra");
    listen.setOnClickListener(view -> {
      preview.stop();
      resetListen(listen);
    });
    preview.play(context, file, start, end, () -> resetListen(listen), () -> {
      resetListen(listen);
      Toast.makeText(context, "No se pudo reproducir el recorte", Toast.LENGTH_SHORT).show();
    });
  }

  private void resetListen(Button listen) {
    listen.setText("Escuchar selección");
    listen.setOnClickListener(view -> playSelection(listen));
  }

  private SeekBar slider(LinearLayout body, String description, int value) {
    SeekBar view = new SeekBar(context);
    view.setContentDescription(description);
    // With the maximum set to the duration, each progress step equals one millisecond.
    view.setMax(audio.durationMs);
    view.setProgress(value);
    body.addView(view);
    return view;
  }

  private TextView label(LinearLayout body, String text) {
    TextView view = new TextView(context);
    view.setText(text);
    view.setPadding(0, dp(6), 0, dp(4));
    body.addView(view);
    return view;
  }

  /**
   * Converts density-independent pixels to physical pixels, so 18 at density 2.0 gives 36.
   */
  private int dp(int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private final class RangeListener implements SeekBar.OnSeekBarChangeListener {
    private final boolean beginning;
    private final TextView caption;
    private final TextView length;
    private final View wave;

    RangeListener(boolean beginning, TextView caption, TextView length, View wave) {
      this.beginning = beginning;
      this.caption = caption;
      this.length = length;
      this.wave = wave;
    }

    /**
     * Changes not made by the user are ignored, so the setProgress correction below does not run
     * this listener again. For example, with end at 3000, dragging the start to 3500 stores 2999
     * and snaps the slider back.
     */
    @Override public void onProgressChanged(SeekBar slider, int value, boolean user) {
      if (!user) return;
      if (beginning) start = Math.min(value, end - 1);
      else end = Math.max(value, start + 1);
      int corrected = beginning ? start : end;
      if (corrected != value) slider.setProgress(corrected);
      caption.setText((beginning ? "Inicio · " : "Fin · ") + time(corrected));
      length.setText("Selección · " + time(end - start));
      wave.invalidate();
    }

    @Override public void onStartTrackingTouch(SeekBar slider) {}

    @Override public void onStopTrackingTouch(SeekBar slider) {}
  }

  /**
   * Formats milliseconds as minutes, seconds and millis, so 75250 becomes "1:15.250".
   */
  static String time(int ms) {
    return String.format(Locale.ROOT, "%d:%02d.%03d",
        ms / 60_000, ms / 1_000 % 60, ms % 1_000);
  }

  private final class WaveView extends View {
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    WaveView() {
      super(GiftTrimDialog.this.context);
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The selection edges are mapped from milliseconds to x positions in proportion to the view
      // width.
      float left = getWidth() * ((float) start / audio.durationMs);
      float right = getWidth() * ((float) end / audio.durationMs);
      ink.setColor(0x18B91E36);
      canvas.drawRect(left, 0, right, getHeight(), ink);
      float middle = getHeight() / 2f;
      // Each peak gets an equal-width column, with its line centred in the column and drawn at
      // three quarters of the column width, but at least 1 pixel.
      float width = (float) getWidth() / audio.peaks.length;
      ink.setStrokeWidth(Math.max(1f, width * 0.75f));
      for (int i = 0; i < audio.peaks.length; i++) {
        float x = (i + 0.5f) * width;
        // Bars use 88% of the half-height and are never shorter than 1 pixel, so silent parts
        // still show.
        float amplitude = Math.max(1f, audio.peaks[i] * middle * 0.88f);
        // Bars whose centre falls between the two edges take the highlight colour, and the rest
        // are drawn grey.
        ink.setColor(x >= left && x <= right ? 0xFFB91E36 : 0xFF9297A6);
        canvas.drawLine(x, middle - amplitude, x, middle + amplitude, ink);
      }
      ink.setColor(0xFFB91E36);
      ink.setStrokeWidth(dp(2));
      // Edge markers are drawn last so they sit on top of the bars.
      canvas.drawLine(left, 0, left, getHeight(), ink);
      canvas.drawLine(right, 0, right, getHeight(), ink);
    }
  }
}
