/*
 * Tests how the speed bar and the three settings shape the label and the reading. The bar updates
 * the label and the playback rate as it moves, but saves "speed" only when the touch stops. The
 * settings screen is opened from the menu with a real intent; the main activity is paused, then
 * resumed, as the system would do. With all settings off the reading loses its red, its rate and
 * the varied syllable lengths.
 */
package org.belsano.palispeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The speed bar and the settings. */
@RunWith(RobolectricTestRunner.class)
public class SpeedAndSettingsTest {

    /**
     * These are the same default preferences MainActivity reads and writes, so values put here
     * before open are what it starts with.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void speedBarSetsTheLabelAndRateAndIsSavedOnRelease() throws Exception {
        MainActivity activity = Launch.open(null).get();
        SeekBar bar = activity.speeder;
        bar.setProgress(20);
        assertEquals("400 ms/syl (0.5x)", activity.ctext.getText().toString());
        bar.setProgress(0);
        assertEquals("100 ms/syl (2.0x)", activity.ctext.getText().toString());
        // Dragging alone has not saved anything yet; 14 is also what getInt returns when no value
        // is stored.
        assertEquals(14, prefs.getInt("speed", 14));
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(0, prefs.getInt("speed", 14));

        activity.textBox.setText("paa.li");
        activity.speak.performClick();
        Launch.reportLoads(activity);
        // The 2.0x shown for progress 0 is the rate the sample plays at.
        assertEquals("paa 0 pā@0 2.0", Launch.step(activity));
    }

    @Test
    public void settingsOpenWithAllOnAndPitchOffIsShownOnReturn() throws Exception {
        ActivityController<MainActivity> main = Launch.open(null);
        MainActivity activity = main.get();
        activity.textBox.setText("buddha");
        activity.speak.performClick();
        Launch.reportLoads(activity);
        assertEquals("bu 0 bud@0 1.0", Launch.step(activity));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaliPrefActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is paused first so that resume() below goes through the same return path as
        // coming back from the settings screen.
        main.pause();
        PaliPrefActivity settings = Robolectric.buildActivity(PaliPrefActivity.class, intent).setup().get();
        for (String key : new String[] {"highlight", "lengthening", "pitch"}) {
            // All three checkboxes start checked when nothing has been stored.
            assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }
        ((CheckBoxPreference) settings.findPreference("pitch")).setChecked(false);
        main.resume();
        // With pitch off the label drops its rate, and the red from the earlier reading is gone
        // after the return.
        assertEquals("310 ms/syl", activity.ctext.getText().toString());
        assertEquals("", Launch.red(activity.textBox));
    }

    @Test
    public void settingsOffReadWithoutRedOrRateAndHoldEverySyllableTwice() throws Exception {
        prefs.edit().putBoolean("highlight", false).putBoolean("lengthening", false)
            .putBoolean("pitch", false).putInt("speed", 0).commit();
        MainActivity activity = Launch.open(null).get();
        assertEquals("100 ms/syl", activity.ctext.getText().toString());
        activity.textBox.setText("buddha paa.li");
        activity.speak.performClick();
        Launch.reportLoads(activity);
        // No red and a cursor that stays at 0, and the rate stays 1.0 even at progress 0.
        assertEquals("bu 0 @0 1.0", Launch.step(activity));
        // Every syllable is held two syllable times, even the open dha that is held one with
        // lengthening on.
        assertEquals("dha 2 @0 1.0", Launch.step(activity));
        assertEquals("paa 2 @0 1.0", Launch.step(activity));
        assertEquals("lli 2 @0 1.0", Launch.step(activity));
        assertEquals("end 2", Launch.step(activity));
    }
}
