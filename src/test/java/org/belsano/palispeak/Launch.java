/*
 * Drives MainActivity under Robolectric through the same host steps the tests reuse. open builds
 * the intent and makes the reading's background work run inline. reportLoads then completes the
 * SoundPool loads the tap asked for. step advances the main looper in 1 ms ticks, polling the
 * ShadowSoundPool for playbacks, and uses held and red to report the time and the red text. Each
 * step clears the recorded playbacks, so it reports only what played since the previous step.
 * reportLoads must come after Speak, once the app has requested its loads.
 */
package org.belsano.palispeak;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Runs the app under Robolectric: mvn -q test -Dtest=Launch [-Dtext="..."].
 * Opens MainActivity as the launcher does (with -Dtext, as a share of plain text), taps Speak,
 * reports the samples' loads complete as SoundPool would on a device, runs the main looper's
 * clock until the reading ends and prints what the screen shows at each step. Asserts nothing.
 * The tests drive the app through the same host steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Opens MainActivity from the launcher, or as a share of plain text when text is given. */
    static ActivityController<MainActivity> open(String text) {
        // A null text keeps this launcher intent; any non-null text, even an empty one, replaces
        // it with a send.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (text != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        }
        // the background work of a reading runs as soon as it is started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start and resume, so the screen is ready to
        // be read and tapped on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Reports complete each load that the app asked of its SoundPool. */
    static void reportLoads(MainActivity activity) throws IllegalAccessException {
        // Each public field of R.raw is a raw resource id, and getInt(null) reads its static
        // value; the field order also decides which sample step names when several play.
        for (Field f : R.raw.class.getFields()) {
            try {
                shadowOf(activity.soundPool).notifyResourceLoaded(f.getInt(null), true);
            } catch (IllegalArgumentException notLoaded) {
                // only the samples that were loaded are reported
            }
        }
    }

    /**
     * Runs the main looper's clock until a sample plays or the reading ends, for at most about 30
     * syllable times. Tells the sample, the time since the call in syllable times (the label's
     * ms/syl, rounded), the text in red, the cursor and the playback rate; or "end" or "waiting"
     * and the time.
     */
    static String step(MainActivity activity) throws IllegalAccessException {
        // Time is measured from the call, so a sample already due plays at 0 syllable times, as in
        // "na 0".
        long from = SystemClock.uptimeMillis();
        ShadowSoundPool sounds = shadowOf(activity.soundPool);
        String played = "";
        // idle() runs what is due now without moving the clock, so work posted by the tap or by
        // the load reports runs before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (true) {
            for (Field f : R.raw.class.getFields()) {
                for (ShadowSoundPool.Playback p : sounds.getResourcePlaybacks(f.getInt(null))) {
                    // substring(4) drops the first four characters of the resource name, so
                    // syl_beep is reported as beep.
                    played = f.getName().substring(4) + " " + held(activity, from)
                        + " " + red(activity.textBox) + "@" + activity.textBox.getSelectionStart()
                        + " " + p.rate;
                }
            }
            // At 310 ms/syl the cap is reached once round(elapsed / 310) exceeds 30, that is from
            // 9,455 ms, giving "waiting 31".
            if (!played.isEmpty() || !activity.reading || held(activity, from) > 30) break;
            // One-millisecond ticks time each playback to the millisecond before it is rounded to
            // syllable times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // Without this, the next step would report the same playbacks again.
        sounds.clearPlayed();
        if (!played.isEmpty()) return played;
        return (activity.reading ? "waiting " : "end ") + held(activity, from);
    }

    static long held(MainActivity activity, long from) {
        // Rounds elapsed milliseconds to whole syllable times at the activity's speed, half up:
        // 465 ms at 310 gives 1.5, so 2.
        return Math.round((SystemClock.uptimeMillis() - from) / (double) activity.speed);
    }

    /** The text shown in red, if any. */
    static String red(EditText box) {
        Spanned text = box.getText();
        for (ForegroundColorSpan s : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Only the first span coloured exactly Color.RED in getSpans order counts; other
            // colours are ignored.
            if (s.getForegroundColor() == Color.RED) {
                return text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString();
            }
        }
        // Returns an empty string when nothing is red, which the tests use to check the highlight
        // is gone after a reading.
        return "";
    }

    @Test
    public void run() throws Exception {
        // Without -Dtext the property is null, so the app opens as from the launcher.
        MainActivity activity = open(System.getProperty("text")).get();
        Button speak = activity.findViewById(R.id.speak);
        TextView label = activity.findViewById(R.id.cspeed);
        System.out.println("text: " + activity.textBox.getText());
        System.out.println("[" + speak.getText() + "] " + label.getText());
        speak.performClick();
        System.out.println("tap Speak; dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        // Loads are reported only after the tap; the catch in reportLoads shows that a load the
        // app never asked for is rejected.
        reportLoads(activity);
        String shown = "";
        // Prints one line per sample played, stopping once the reading ends or stalls for the step
        // cap.
        while (!shown.startsWith("end") && !shown.startsWith("waiting")) {
            shown = step(activity);
            System.out.println(shown + "  [" + speak.getText() + "] " + label.getText());
        }
        System.out.println("text: " + activity.textBox.getText());
    }
}
