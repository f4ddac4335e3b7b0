/*
 * Every screen extends this class and fills in its hooks. onCreate checks the licence, lets the
 * subclass set its layout, and installs the toolbar. When getActivityClasses() is non-empty and
 * the layout has both a drawer and a nav list, it builds a drawer whose row i opens entry i.
 * onPostCreate then applies toolbar colors and calls finalizeAdSetup(), and onStop hands off to
 * AdLoader and RequestCodes. In the menu, home goes to the drawer toggle or to finish(),
 * preferences opens PodcastPreferences, and refresh reaches the visible Refreshable fragments.
 */
package com.mivorio.dev403604.app370661;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * Base of every screen: the layout hook, the toolbar, the licence gate, the navigation drawer built
 * from getActivityClasses(), and the ad-setup callback.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Licence gate. "none" means that no licensing is configured; any other mode needs a licence
     * service, which this app has not got, so it is refused.
     */
    public static class LicenseChecker {
        /**
         * Only the exact mode "none" passes; null and every other value fail.
         */
        public boolean check(Activity activity, String mode) {
            return "none".equals(mode);
        }
    }

    /**
     * Set in onCreate for subclasses that animate between screens.
     */
    protected boolean transitionsEnabled;
    protected boolean contentReady;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Entries are simple names in this package or full class names, and their order must match
     * R.array.activity_000_titles row for row.
     */
    public String[] getActivityClasses() {
        return new String[0];
    }

    protected boolean checkLicense() {
        return true;
    }

    protected boolean isRefreshable() {
        return false;
    }

    protected String getActivityType() {
        return "";
    }

    protected String getActivityTitle() {
        return String.valueOf(getTitle());
    }

    protected abstract void setContentLayout();

    public Presenter getPresenter() {
        return null;
    }

    /**
     * Called once the ad settings are known, after onCreate; subclasses (re)load their ad slot.
     */
    public void finalizeAdSetup() {
    }

    protected void setActivityTitle(int resId) {
        setTitle(resId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    protected void applyToolbarColors(int color, int titleColor) {
    }

    public String[] getTabTitles() {
        return new String[0];
    }

    protected boolean isTabsEnabled() {
        return false;
    }

    protected boolean shouldDeferContent(Activity activity) {
        return false;
    }

    protected void loadContent() {
        contentReady = true;
    }

    protected void updatePosition(int position) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!checkLicense()) {
            Toast.makeText(this, R.string.not_licensed, Toast.LENGTH_LONG).show();
            // finish() does not return from onCreate, so the layout, toolbar and drawer are still
            // set up before the activity closes.
            finish();
        }
        setContentLayout();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        // Content transitions need API 21 and the window feature, and both are tested here.
        transitionsEnabled = Build.VERSION.SDK_INT >= 21
                && getWindow().hasFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        String[] classes = getActivityClasses();
        drawerLayout = findViewById(R.id.drawer_layout);
        ListView navList = findViewById(R.id.nav_list);
        if (classes.length > 0 && drawerLayout != null && navList != null) {
            setupDrawer(toolbar, navList, classes);
        }
    }

    private void setupDrawer(Toolbar toolbar, ListView navList, final String[] classes) {
        // Labels come from the titles array and targets from classes, matched by position.
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        navList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, titles));
        for (int i = 0; i < classes.length; i++) {
            // Marks this screen's own row as checked, comparing names after resolveClassName().
            if (getClass().getName().equals(resolveClassName(classes[i]))) {
                navList.setItemChecked(i, true);
            }
        }
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEntry(classes[position]);
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState() sets the toolbar indicator to match the drawer's current open or closed
        // state.
        drawerToggle.syncState();
    }

    static String resolveClassName(String name) {
        // For example, "FeedActivity" becomes this package plus ".FeedActivity", while "x.Y" is
        // kept as it is.
        return name.contains(".") ? name : MivorioActivity.class.getPackage().getName() + "." + name;
    }

    /**
     * An Activity entry is started; any other class is created and its runIntent(Context) called.
     */
    void openEntry(String name) {
        drawerLayout.closeDrawer(GravityCompat.START);
        try {
            Class<?> cls = Class.forName(resolveClassName(name));
            if (Activity.class.isAssignableFrom(cls)) {
                // Picking the screen that is already shown only closes the drawer.
                if (cls != getClass()) {
                    startActivity(ThemeUtils.createIntent(this, cls));
                }
            } else {
                // A non-activity entry needs a no-argument constructor and a runIntent(Context)
                // method. Exceptions thrown inside runIntent arrive wrapped in
                // InvocationTargetException.
                cls.getMethod("runIntent", Context.class).invoke(cls.getDeclaredConstructor().newInstance(), this);
            }
        } catch (InvocationTargetException e) {
            // An ActivityNotFoundException, such as one from IntentLauncher.launch, shows the
            // no-app message; any other cause shows its text.
            Toast.makeText(this, e.getCause() instanceof ActivityNotFoundException
                    ? getString(R.string.no_app_found_to_open_url) : String.valueOf(e.getCause()), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, String.valueOf(e), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1, -1 asks for no particular colors, and the base implementation does nothing with
        // them.
        applyToolbarColors(-1, -1);
        finalizeAdSetup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerToggle != null) {
                // With a drawer, home opens or closes it; without one, home closes the screen.
                return drawerToggle.onOptionsItemSelected(item);
            }
            finish();
            return true;
        }
        if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        if (item.getItemId() == R.id.refresh && isRefreshable()) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // Only fragments visible to the user are refreshed, for example the current tab's
                // page.
                if (fragment instanceof Refreshable && fragment.getUserVisibleHint()) {
                    ((Refreshable) fragment).refresh();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
        RequestCodes.saveCode(this);
    }
}
