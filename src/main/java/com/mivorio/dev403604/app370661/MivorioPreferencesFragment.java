package com.mivorio.dev403604.app370661;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The empty onCreatePreferences override adds nothing to PreferenceFragmentCompat.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
}
