package com.syvabex.app;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The gift-sound settings in the "live" preferences: one file, label, trim range and switch per
 * sound key, and the rule that picks which sound a gift plays.
 */
final class GiftSounds {
    /**
     * Key of the sound that plays for a gift with no audio of its own.
     */
    private static final String GENERAL = "@general";

    /**
     * Common TikTok gifts, under the names that the monitor reports in gift_name.
     */
    private static final List<String> NAMES = Arrays.asList(
            "Rose", "TikTok", "Finger Heart", "Heart Me", "GG", "Ice Cream Cone", "Doughnut",
            "Perfume", "Hand Hearts", "Galaxy", "Lion", "Universe");

    private GiftSounds() {}

    /**
     * The same gift gives the same key whatever the case or surrounding spaces of its name.
     */
    static String key(String gift) {
        return gift.trim().toLowerCase(Locale.ROOT);
    }

    static List<String> names(SharedPreferences preferences) {
        return NAMES;
    }

    static String fileKey(String key) { return "gift_sound_file_" + key; }

    static String labelKey(String key) { return "gift_sound_label_" + key; }

    static String startKey(String key) { return "gift_sound_start_" + key; }

    static String endKey(String key) { return "gift_sound_end_" + key; }

    static String toggleKey(String key) { return "gift_sound_on_" + key; }

    static Uri file(SharedPreferences preferences, String key) {
        String file = preferences.getString(fileKey(key), null);
        return file == null ? null : Uri.parse(file);
    }

    /**
     * The gift's own sound when it has a file, else the general sound when it has one and is on.
     * Null when all sounds or the gift's own switch are off.
     */
    static String resolveKey(SharedPreferences preferences, String gift) {
        if (!preferences.getBoolean("gift_sounds_enabled", true)) return null;
        String key = key(gift);
        if (!preferences.getBoolean(toggleKey(key), true)) return null;
        if (file(preferences, key) != null) return key;
        boolean general = file(preferences, GENERAL) != null
                && preferences.getBoolean(toggleKey(GENERAL), true);
        return general ? GENERAL : null;
    }
}
