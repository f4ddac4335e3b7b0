/*
 * Hosts the app's preference screen and offers a static reader for the stored play mode. onCreate
 * sets the layout, puts a PodcastPreferencesFragment into the content container, then makes the
 * toolbar the action bar with an up arrow that finishes the activity. loadPlayMode reads the
 * "DEFAULT_PLAY_MODE" string from the default shared preferences. That is the same key the
 * fragment uses to find its list preference. The string is mapped to a PlayMode constant by its
 * name.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Provides preferences for this app.
 */

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Loads the currently selected play mode from the default shared preferences
     * @param context
     * @return The currently selected play mode, or PlayMode.STREAM if the preferences could not be
     * loaded
     */
    public static PlayMode loadPlayMode(Context context) {
        // STREAM is the fallback when the preferences object is null; when the key has never been
        // stored, getString also returns STREAM's name, so both cases give the same result.
        PlayMode result = PlayMode.STREAM;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            String storedValue = preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            // Enum.valueOf needs an exact constant name, so a stored "STREAM" maps to
            // PlayMode.STREAM, while any other text throws IllegalArgumentException instead of
            // falling back.
            result = PlayMode.valueOf(storedValue);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // The fragment is placed into podcast_pref_content, so that container must exist in the
        // layout set just above.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        // Setup the toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The layout may lack a toolbar; the action bar setup below then works on whatever
        // getSupportActionBar returns, if anything.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayUseLogoEnabled(false);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Finishing on the up arrow returns to the previous screen; the item is still passed
            // to super, whose result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // AdLoader is told about each stop of this screen.
        AdLoader.onActivityStop(this);
    }
}
