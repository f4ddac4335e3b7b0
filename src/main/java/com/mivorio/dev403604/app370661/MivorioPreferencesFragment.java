package com.mivorio.dev403604.app370661;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The empty a() override adds nothing to PreferenceFragmentCompat.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {}
}
