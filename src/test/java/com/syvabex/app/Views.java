/*
 * Builds MainActivity under Robolectric, either with the LiveService.OPEN_MONITOR intent or with
 * the package's launch intent, and then lets tests find views by their shown words and click them.
 * Every lookup walks the window's view tree depth-first and drops any view that is not VISIBLE
 * together with its whole subtree, so hidden content never matches. The main looper stays paused
 * and is driven by hand: click runs the work that is already due, while await also moves the
 * looper's clock forward and sleeps in real time so that other threads can post their results.
 */
package com.syvabex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Reads and presses the visible views of a window, as a person would.
 */
final class Views {
    private Views() {}

    /** The app opened on its home page, as the notification opens it. */
    static ActivityController<MainActivity> home() {
        // setup() takes the activity through create, start and resume, so its views exist before a
        // test reads them.
        return Robolectric.buildActivity(MainActivity.class, new Intent(LiveService.OPEN_MONITOR)).setup();
    }

    /** The app as Android's launcher starts it. */
    static ActivityController<MainActivity> launched() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager gives null here if the package declares no launcher activity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The home page with the menu entry opened. */
    static ActivityController<MainActivity> open(String entry) {
        ActivityController<MainActivity> app = home();
        // Each click searches again from the decor view, because the first click may add or reveal
        // the view that holds the entry.
        click(screen(app), "Abrir menú");
        click(screen(app), entry);
        return app;
    }

    static View screen(ActivityController<MainActivity> app) {
        return app.get().getWindow().getDecorView();
    }

    static View dialog() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    /**
     * Parents come before their children. A GONE or INVISIBLE view stops the descent, so a hidden
     * layout keeps its TextViews out as well.
     */
    static List<View> visible(View view, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        found.add(view);
        if (view instanceof ViewGroup)
            for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++)
                visible(((ViewGroup) view).getChildAt(child), found);
        return found;
    }

    /**
     * Buttons and edit fields are TextViews, so their labels and typed text are included here too,
     * in tree order, and so are empty strings.
     */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (View view : visible(root, new ArrayList<>()))
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    /** The view whose text, hint or content description is this. */
    static <T extends View> T find(View root, String text) {
        for (View view : visible(root, new ArrayList<>())) {
            // A match needs the whole string to be equal, and the first view in tree order wins.
            boolean named = text.contentEquals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView && (text.contentEquals(((TextView) view).getText())
                            || text.contentEquals(String.valueOf(((TextView) view).getHint())));
            if (named) {
                @SuppressWarnings("unchecked") T match = (T) view;
                return match;
            }
        }
        // Asserting that null is not null always fails. The message then lists every visible text
        // to show what was on screen instead.
        assertNotNull(text + " in " + texts(root), null);
        return null;
    }

    static void click(View root, String text) {
        find(root, text).performClick();
        // Runs only the tasks that are already due, so work the click posted with a delay is left
        // for await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, 100 ms of its clock a step, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 400 steps, which is 40 s of looper time and at least 10 s of real
        // sleep. The condition is checked before each step.
        for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }
}
