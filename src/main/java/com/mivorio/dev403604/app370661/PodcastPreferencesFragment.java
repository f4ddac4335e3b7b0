package com.mivorio.dev403604.app370661;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Loads the preferences xml and sets up the current values
 */
public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // The manager field is set during super.onCreate, so calling this earlier is rejected.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());

        // Replace the current preference screen and schedule the new one to be bound
        PreferenceManager preferenceManager = this.a_4;
        boolean changed;
        // Only a different screen replaces the current one. The old screen gets l() before it is
        // dropped.
        if (preferenceScreen != preferenceManager.c_3) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = preferenceScreen;
            changed = true;
        } else {
            changed = false;
        }
        if (changed && preferenceScreen != null) {
            b = true;
            // Message 1 is sent only if one is not already queued, so repeated calls never bind
            // twice.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Same key that PodcastPreferences.loadPlayMode reads. The cast fails if that key is not a
        // list preference.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Pairs with the registration in onResume, so changes are heard only while the screen
            // is resumed.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Make sure the summary for the list preferences is set correctly.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        // Keys that are not list preferences, or not on this screen, are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;

            // Update the summary text based on the selected value
            preference.a(listPreference.f());
        }
    }
}
