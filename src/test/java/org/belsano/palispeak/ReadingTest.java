/*
 * Tests the reading from Speak to its end through Launch's helpers. Each step result is the
 * sample, the time since the previous step in syllable times, the red text, the cursor and the
 * rate. That time is therefore how long the previous syllable was held. The tests also cover
 * cancelling from the menu and the button, shared text, and texts with no Pali in them.
 */
package org.belsano.palispeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Shared text, speaking and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    static void press(MainActivity activity, boolean item) {
        // Both the menu item and the button must start and cancel a reading the same way.
        if (item) shadowOf(activity).clickMenuItem(R.id.action_speak);
        else activity.speak.performClick();
    }

    @Test
    public void speakPlaysEachSyllableInRedAndSavesTheText() throws Exception {
        MainActivity activity = Launch.open(null).get();
        activity.textBox.setText("Buddha paa.li");
        activity.speak.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Processing", ((ShadowAlertDialog) shadowOf(dialog)).getTitle().toString());
        // Speak writes back the converted text, lower-cased with aa as ā and .l as ḷ, both to the
        // box and to the saved "text" preference.
        assertEquals("buddha pāḷi", PreferenceManager
            .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("text", null));

        // the first sample to load does not start the reading: it waits for them all
        shadowOf(activity.soundPool).notifyResourceLoaded(R.raw.syl_beep, true);
        // With only the beep loaded, nothing plays within the step's 30 syllable times.
        assertEquals("waiting 31", Launch.step(activity));
        Launch.reportLoads(activity);
        // The sample is bu, but the red covers the written syllable with its closing consonant,
        // bud, from offset 0.
        assertEquals("bu 1 bud@0 1.0", Launch.step(activity));
        assertFalse(dialog.isShowing());
        assertEquals("Cancel", activity.speak.getText().toString());
        // Two syllable times for bud, which ends in a consonant; the next line shows one for the
        // open dha.
        assertEquals("dha 2 dha@3 1.0", Launch.step(activity));
        assertEquals("paa 1 pā@7 1.0", Launch.step(activity));
        // The ḷi sample is named lli and starts at offset 9 of "buddha pāḷi".
        assertEquals("lli 2 ḷi@9 1.0", Launch.step(activity));
        assertEquals("end 2", Launch.step(activity));
        assertEquals("Speak", activity.speak.getText().toString());
        assertEquals("", Launch.red(activity.textBox));
        assertEquals("buddha pāḷi", activity.textBox.getText().toString());
    }

    @Test
    public void speakWhileReadingCancelsAtTheNextSyllable() throws Exception {
        MainActivity activity = Launch.open(null).get();
        activity.textBox.setText("Namo buddhaaya");
        for (boolean item : new boolean[] {true, false}) {
            press(activity, item);
            Launch.reportLoads(activity);
            // The first syllable plays as soon as the loads are reported, at 0.
            assertEquals("na 0 na@0 1.0", Launch.step(activity));
            press(activity, item);
            // A second press ends the reading one syllable time later, with no further sample
            // played.
            assertEquals("end 1", Launch.step(activity));
            assertEquals("Speak", activity.speak.getText().toString());
            assertEquals("", Launch.red(activity.textBox));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // Five idle seconds then still produce "end 0", showing that no playback was left
            // scheduled after the cancel.
            assertEquals("end 0", Launch.step(activity));
        }
    }

    @Test
    public void sharedTextShows() {
        MainActivity activity = Launch.open("Sabbe sattaa sukhii hontu").get();
        // Shared text is shown as sent; the aa is converted only once Speak is pressed.
        assertEquals("Sabbe sattaa sukhii hontu", activity.textBox.getText().toString());
    }

    @Test
    public void emptyAndNonPaliTexts() throws Exception {
        MainActivity activity = Launch.open(null).get();
        activity.textBox.setText("");
        activity.speak.performClick();
        // Empty text ends the reading at once, with no sample played.
        assertEquals("end 0", Launch.step(activity));
        assertEquals("Speak", activity.speak.getText().toString());

        // punctuation and digits are skipped; a syllable with no sample of its own beeps
        activity.textBox.setText("Dhamma, 42! pAA.m");
        activity.speak.performClick();
        Launch.reportLoads(activity);
        assertEquals("dham 0 dham@0 1.0", Launch.step(activity));
        assertEquals("ma 2 ma@4 1.0", Launch.step(activity));
        // Upper-case AA is converted too; pāṃ starts at 12 in "dhamma, 42! pāṃ".
        assertEquals("beep 1 pāṃ@12 1.0", Launch.step(activity));
        assertEquals("end 2", Launch.step(activity));

        // with the loads done, a new syllable with no sample of its own does not hold it up
        activity.textBox.setText("Dhamma pii.m");
        activity.speak.performClick();
        // No reportLoads here, because the samples loaded in the previous reading already count as
        // done.
        assertEquals("dham 0 dham@0 1.0", Launch.step(activity));
    }
}
