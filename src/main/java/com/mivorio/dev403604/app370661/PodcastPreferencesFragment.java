/*
 * Shows the preferences from the podcast_preferences XML and keeps each list preference's summary
 * showing the label of its chosen entry. onCreatePreferences inflates the XML and caches the
 * "DEFAULT_PLAY_MODE" list. onResume sets that list's summary and registers this fragment as a
 * shared-preference listener. onPause unregisters it, so change callbacks arrive only while the
 * fragment is resumed.
 */
package com.mivorio.dev403604.app370661;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Loads the preferences xml and sets up the current values
 */
public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The cast assumes the XML declares this key as a ListPreference; onResume uses the field
        // with no null check.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            // Pairs with the registration in onResume, so the listener is never left attached
            // while the fragment is paused.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        // The summary is set here because the change listener fires only for later changes, not
        // for the value already stored.
        super.onResume();

        // Make sure the summary for the list preferences is set correctly.
        playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key can name any preference; keys not on this screen make findPreference return
        // null, which fails the instanceof test below.
        Preference preference = findPreference(key);
        // Only list preferences get a summary update; other preference types keep whatever summary
        // they had.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference)preference;

            // Update the summary text based on the selected value
            preference.setSummary(listPreference.getEntry());
        }
    }
}
