/*
 * Draws five rounded vertical bars whose heights rise and fall as a travelling sine wave, as a
 * decorative indicator hidden from accessibility. A 900 ms linear animator repeats without end,
 * moving phase from 0 to 1 and redrawing on each update; setRunning starts or cancels it, and
 * detaching from the window cancels it.
 */
package com.syvabex.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class LiveWaveform extends View {
    private static final int BARS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
    private float phase;

    LiveWaveform(Context context, int activeColor) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        paint.setColor(activeColor);
        paint.setStrokeCap(Paint.Cap.ROUND);

        pulse.setDuration(900L);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.setInterpolator(new LinearInterpolator());
        pulse.addUpdateListener(animation -> {
            phase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    void setRunning(boolean running) {
        // With animations disabled in system settings, a running request takes the else branch and
        // stops an animator already running.
        if (running && ValueAnimator.areAnimatorsEnabled()) {
            if (!pulse.isStarted()) pulse.start();
        } else if (pulse.isStarted()) {
            pulse.cancel();
            phase = 0f;
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Width is split into BARS + 1 slots so the bars sit at slot boundaries 1 to 5; a width of
        // 120 gives slot 20, bars at x 20 to 100 and a stroke width of 7.6.
        float slot = getWidth() / (BARS + 1f);
        float center = getHeight() / 2f;
        paint.setStrokeWidth(slot * .38f);

        for (int i = 0; i < BARS; i++) {
            // Each bar lags the previous one by 0.21 of a cycle, and amplitude maps the sine range
            // to 0.28 through 0.78 of half the height; with height 100 the tallest bar spans y 11
            // to 89.
            double wave = Math.sin((phase + i * .21f) * Math.PI * 2d);
            float amplitude = .28f + ((float) ((wave + 1d) / 2d) * .50f);
            float half = center * amplitude;
            float x = slot * (i + 1);
            canvas.drawLine(x, center - half, x, center + half, paint);
        }
    }

    @Override protected void onDetachedFromWindow() {
        setRunning(false);
        super.onDetachedFromWindow();
    }
}
