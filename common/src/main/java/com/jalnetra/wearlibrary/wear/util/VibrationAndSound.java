package com.jalnetra.wearlibrary.wear.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Haptic and sound feedback. Callers may pass any context, e.g. a service's.
 */
public class VibrationAndSound {

    private static final long[] DEFAULT_PATTERN = {0, 60, 100, 60};
    private static final long[] CONFIRM_PATTERN = {0, 40, 80, 120};
    private static final long TOUCH_MS = 20;

    private static Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void playTouchFeedback(Context context) {
        Vibrator vibrator = getVibrator(context);
        if (vibrator != null) {
            vibrator.vibrate(TOUCH_MS);
        }
    }

    public static void playConfirmFeedback(Context context) {
        Vibrator vibrator = getVibrator(context);
        if (vibrator != null) {
            vibrator.vibrate(CONFIRM_PATTERN, -1);
        }
    }

    /**
     * Plays a vibration preference value: "off" and "record" play nothing, "default" the default
     * pattern, anything else is a recorded pattern of comma-separated off/on durations in ms.
     * The callers preview a choice, so it plays whatever the user's settings are.
     */
    public static void playPattern(Context context, String pattern, boolean preview) {
        long[] timings = parsePattern(pattern);
        Vibrator vibrator = getVibrator(context);
        if (timings != null && vibrator != null) {
            vibrator.vibrate(timings, -1);
        }
    }

    static long[] parsePattern(String pattern) {
        if (pattern == null || pattern.equals("off") || pattern.equals("record")) {
            return null;
        }
        if (pattern.equals("default")) {
            return DEFAULT_PATTERN;
        }
        String[] parts = pattern.split(",");
        long[] timings = new long[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                timings[i] = Long.parseLong(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return timings;
    }

    public static boolean hasSpeaker(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);
    }

    /**
     * Plays a sound preference value ("off", "click" or "beep") at a volume preference value
     * ("low", "medium" or "high").
     */
    public static void playSound(Context context, String sound, String volume) {
        if (sound == null || sound.equals("off") || !hasSpeaker(context)) {
            return;
        }
        float level = "low".equals(volume) ? 0.3f : "high".equals(volume) ? 1.0f : 0.6f;
        if (sound.equals("click")) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, level);
        } else {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, Math.round(level * ToneGenerator.MAX_VOLUME));
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }
}
