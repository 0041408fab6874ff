package com.ixtatia.mobile.app;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.notification.RegisterFirebaseTokenUtil;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.ixtatia.mobile.util.PreferenceConstants;

/**
 * Edits the default shared preferences the app reads: the alarm snooze duration and whether push
 * notifications are enabled.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // A token left unregistered while notifications were off is registered once they are turned on.
        findPreference(PreferenceConstants.NOTIFICATIONS_ENABLED).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue && !NotificationsPreferenceManager.getNotificationTokenRegistered(SettingsActivity.this)) {
                    RegisterFirebaseTokenUtil.registerNewToken(SettingsActivity.this);
                }
                return true;
            }
        });
    }
}
