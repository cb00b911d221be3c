/*
 * Shows an Android settings screen built from the preferences XML resource.
 */
package org.belsano.palispeak;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import unnamed.LogCatBroadcaster;

public class PaliPrefActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogCatBroadcaster.start(this);
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate; the framework saves edited values to the default shared
        // preferences.
        addPreferencesFromResource(R.xml.preferences);
    }
}
