/*
 * Selects and applies a Spanish text-to-speech voice, pitch and speech rate from preferences.
 * available lists installed Spanish voices with offline ones first, and apply then uses either a
 * saved voice name or a numbered profile that picks the nth offline non-default voice from that
 * list with the profile's pitch.
 */
package com.syvabex.app;

import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class VoiceOptions {
    static final String[] PROFILES = {
        "Predeterminada", "Suave", "Clara", "Grave", "Grave profunda", "Equilibrada", "Aguda",
    };
    /**
     * Parallel to PROFILES; profile 0 keeps the default voice at normal pitch.
     */
    private static final float[] PITCHES = {1f, .95f, 1.15f, .80f, .68f, 1.04f, 1.30f};

    private VoiceOptions() {}

    static List<Voice> available(TextToSpeech speech) {
        List<Voice> result = new ArrayList<>();
        Set<Voice> all = speech.getVoices();
        if (all == null) return result;
        for (Voice voice : all) {
            if (!"es".equals(voice.getLocale().getLanguage())) continue;
            Set<String> features = voice.getFeatures();
            // Voices whose feature set marks them as not installed are skipped; a voice with no
            // feature set is kept.
            if (features == null || !features.contains("notInstalled")) result.add(voice);
        }
        // false sorts before true, so offline voices come first, then by language tag and name,
        // giving the fixed order that apply's profile counting depends on.
        result.sort(Comparator.comparing((Voice voice) -> voice.isNetworkConnectionRequired())
                .thenComparing(voice -> voice.getLocale().toLanguageTag())
                .thenComparing(Voice::getName));
        return result;
    }

    static String title(SharedPreferences preferences) {
        String saved = preferences.getString("voice_label", "");
        return saved.isEmpty() ? PROFILES[profile(preferences)] : saved;
    }

    static void apply(
            TextToSpeech speech,
            Voice defaultVoice,
            List<Voice> available,
            SharedPreferences preferences) {
        // A saved voice name wins: the loop looks only for that name and keeps the default voice
        // if no voice has it. Otherwise profile n counts offline voices other than the default, so
        // profile 2 selects the second such voice, and fewer than n keeps the default.
        String selectedName = preferences.getString("voice_name", "");
        Voice selected = defaultVoice;
        int profile = profile(preferences);
        int chosen = profile;
        for (Voice voice : available) {
            if (!selectedName.isEmpty()) {
                if (selectedName.equals(voice.getName())) {
                    selected = voice;
                    break;
                }
                continue;
            }
            if (chosen > 0 && !voice.isNetworkConnectionRequired() && !voice.equals(defaultVoice)) {
                chosen--;
                if (chosen == 0) {
                    selected = voice;
                    break;
                }
            }
        }
        // If the engine rejects the chosen voice, the default voice is restored.
        if (selected != null && speech.setVoice(selected) == TextToSpeech.ERROR && defaultVoice != null) {
            speech.setVoice(defaultVoice);
        }

        // A saved voice name speaks at pitch 1; "rate" defaults to 25, giving a speech rate of
        // 1.25, and 0 gives 1.0.
        speech.setPitch(selectedName.isEmpty() ? PITCHES[profile] : 1f);
        speech.setSpeechRate(1f + preferences.getInt("rate", 25) / 100f);
    }

    static String label(Voice voice, int ordinal) {
        String locale = voice.getLocale().getDisplayName(new Locale("es"));
        String network = voice.isNetworkConnectionRequired() ? " (en línea)" : "";
        // ordinal is zero-based, so ordinal 2 for an online voice ends with " · 3 (en línea)".
        return locale + " · " + (ordinal + 1) + network;
    }

    private static int profile(SharedPreferences preferences) {
        int value = preferences.getInt("voice", 0);
        // Stored values outside the PROFILES range fall back to profile 0.
        return value < 0 || value >= PROFILES.length ? 0 : value;
    }
}
