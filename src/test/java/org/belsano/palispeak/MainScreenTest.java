/*
 * Checks that the main screen shows the built-in text and speed on first launch, then reopens it
 * to check that it shows the text and speed saved in the default preferences.
 */
package org.belsano.palispeak;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithTheDefaultTextThenWithTheSavedTextAndSpeed() {
        MainActivity activity = Launch.open(null).get();
        assertEquals(activity.getString(R.string.default_text), activity.textBox.getText().toString());
        assertEquals(14, activity.speeder.getProgress());
        // Progress 14 is the default and gives 310 ms/syl at a rate of 1.0.
        assertEquals("310 ms/syl (1.0x)", activity.ctext.getText().toString());
        assertEquals("Speak", activity.speak.getText().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit() writes at once, so the activity opened next reads these values.
        prefs.edit().putString("text", "sabbe sattā").putInt("speed", 4).commit();
        activity = Launch.open(null).get();
        assertEquals("sabbe sattā", activity.textBox.getText().toString());
        assertEquals(4, activity.speeder.getProgress());
        // Progress 4 maps to 160 ms/syl and a 1.7x rate.
        assertEquals("160 ms/syl (1.7x)", activity.ctext.getText().toString());
    }
}
