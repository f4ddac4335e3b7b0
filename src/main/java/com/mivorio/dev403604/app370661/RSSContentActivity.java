/*
 * Base detail activity. It reads the extras set by the list screen (position, channel id, title,
 * link mode, ad flags, up intent), wires up a ViewPager and adapter supplied by the subclass, and
 * loads the channel's items with a CursorLoader. When the loader finishes, the cursor goes to the
 * adapter and the pager jumps to the starting position without animation. The menu combines a
 * subclass resource with a share item added in code. Choosing share sends the current page's title
 * and link as plain text.
 */
package com.mivorio.dev403604.app370661;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.mivorio.dev403604.app370661.ads.AdIds;

public abstract class RSSContentActivity extends MivorioActivity
        implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener
{
    /**
     * The action bar title, also returned by getActivityTitle; onCreate turns a missing extra into
     * "", so it is never null after creation.
     */
    String title = "";
    /**
     * Read by subclasses to choose the menu resource and how each content fragment treats its
     * link.
     */
    boolean openLinkInApp = false;
    private boolean suppressAds;
    private boolean suppressAdMob;
    int themeResourceId = -1;
    private Intent upIntent;
    /**
     * When true, the loader restricts items to those updated since the refresh date stored for the
     * channel.
     */
    private boolean onlyShowFeedItems = false;

    /**
     * Should be overridden to create the pager adapter for this page representing its tabs.
     * @return
     */
    protected abstract ItemPagerAdapter createPagerAdapter();

    /**
     * Picks the first usable body text in the order content, description, summary; for example,
     * content "" and description null fall through to summary, and a null summary becomes "".
     */
    protected static String getContentText(Cursor data) {
        String contentText = data.getString(data.getColumnIndexOrThrow("content"));
        if (contentText == null || contentText.equals("")) {
            contentText = data.getString(data.getColumnIndexOrThrow("description"));
        }
        // Here summary is used even when empty, so an empty summary is returned as "".
        if (contentText == null || contentText.equals("")) {
            contentText = data.getString(data.getColumnIndexOrThrow("summary"));
            if (contentText == null) {
                contentText = "";
            }
        }

        return contentText;
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    protected final String getActivityTitle() {
        return title;
    }

    /**
     * The view pager that is being used with this content
     */
    protected ViewPager viewPager;
    protected ItemPagerAdapter pagerAdapter;

    /**
     * Remains -1 only when the intent has no extras; with extras, a missing POSITION defaults to
     * 0.
     */
    private int position = -1;
    /**
     * Stays 0 when the intent has no extras; with extras, a missing CHANNELID gives -1. The value
     * is the channel id bound into the loader's query.
     */
    private long channelId = 0;

    protected abstract ViewPager findPager();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Should be overridden by subclasses to return the id of the options menu resource that will
     * be inflated by this activity.
     * @return
     */
    protected abstract int getOptionsMenuResId();

    /**
     * Call this method to notify this activity that its ad settings have been set up
     */
    @Override
    public final void finalizeAdSetup() {
        super.finalizeAdSetup();
        // The banner is loaded only when the intent did not suppress ads; suppressAdMob is passed
        // along for AdLoader to act on.
        if (!suppressAds) {
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdIds.Placement.BANNER_ID, suppressAdMob);
        }
    }

    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            position = bundle.getInt("POSITION", 0);

            channelId = bundle.getLong("CHANNELID", -1L);

            // May be null when the extra is absent; the check below replaces null with "".
            title = bundle.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = bundle.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = bundle.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = bundle.getBoolean("SUPPRESS_ADS", false);
            upIntent = bundle.getParcelable("UP_INTENT");
            onlyShowFeedItems = bundle.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        if (title == null) {
            title = "";
        }

        String actionBarTitle = title;
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(actionBarTitle);
        }

        // findPager must return a non-null pager, because the next lines call it directly.
        this.viewPager = this.findPager();

        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        // The adapter is created before the loader starts, so onLoadFinished and onLoaderReset can
        // pass cursors to it.
        pagerAdapter = createPagerAdapter();

        viewPager.setAdapter(pagerAdapter);

        // All three page-change callbacks in this class are empty.
        viewPager.setOnPageChangeListener(this);

        // Load the details in the background
        getSupportLoaderManager().initLoader(1, null, this);

        if (!suppressAds) {
            AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout),
                AdIds.Placement.BANNER_ID, suppressAdMob);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Configure the query
        String[] adapterProjection = { "_id", "title", "summary", "description", "content", "link",
                "media_link", "pubdate", "_data", "thumb"
        };
        // By default only the channel id is bound, matching the single placeholder in "channel_id
        // = ?".
        String[] selectionArgs = { Long.toString(channelId) };
        String queryString;

        // Only show the items that were updated since the channel's last recorded refresh
        if (onlyShowFeedItems) {
            String lastUpdate = null;
            // Refresh dates live in a separate private preferences file, keyed by the channel id
            // as a decimal string; for example, channel 42 uses key "42".
            SharedPreferences prefs = getSharedPreferences(
                    "com.mivorio.dev403604.app370661.RssRefreshDates", MODE_PRIVATE);
            if (prefs != null) {
                lastUpdate = prefs.getString(Long.toString(channelId), null);
            }

            if (lastUpdate != null) {
                // SQLite compares last_update as stored values, so whether an item passes follows
                // the text format both dates were saved in.
                queryString = "channel_id = ?" + " AND last_update >= ?";
                selectionArgs = new String[] {Long.toString(channelId), lastUpdate};
            } else {
                // Without a stored refresh date, the filter falls back to every item of the
                // channel.
                queryString = "channel_id = ?";
            }
        } else {
            queryString = "channel_id = ?";
        }

        return new CursorLoader(this, FeedContract.ItemTable.CONTENT_URI,
                adapterProjection, queryString, selectionArgs, FeedContract.ItemTable.DEFAULT_SORT_ORDER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu for this activity
        MenuInflater inflater = getMenuInflater();
        // The subclass picks the resource each time the menu is built, so the choice can reflect
        // the page shown at that moment.
        inflater.inflate(this.getOptionsMenuResId(), menu);

        // Add the share menu item
        MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 1:
                // Display the data
                if (pagerAdapter != null) {
                    // Each delivery replaces the adapter's cursor, so reloads refresh the pages.
                    pagerAdapter.changeCursor(cursor);
                }

                if (viewPager != null) {
                    // Every load jumps back to the position from the intent without animation,
                    // including later reloads.
                    viewPager.setCurrentItem(position, false);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The adapter is cleared so it holds no reference to a cursor the loader is releasing.
        pagerAdapter.changeCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // An up intent from the list screen takes priority; without one, up falls through to
            // the default handling.
            if (upIntent != null) {
                IntentLauncher.launch(this, upIntent);
                return true;
            }
            return super.onOptionsItemSelected(item);
        } else if (id != R.id.share) {
            return super.onOptionsItemSelected(item);
        }

        // Fetch the data from the current fragment
        int page = viewPager.getCurrentItem();
        Intent sendIntent = null;
        Cursor data = pagerAdapter.getCursor();
        // Sharing needs a cursor with at least one row; an empty or missing cursor sends nothing.
        if (page >= 0 && data != null && data.getCount() > 0) {
            data.moveToPosition(page);
            String title = data.getString(data.getColumnIndexOrThrow("title"));
            String link = data.getString(data.getColumnIndexOrThrow("link"));

            // Create a send intent for the current item
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            // String.valueOf turns a null title into "null"; for example, title "News" gives
            // "News: " followed by the link.
            String extraText = String.valueOf(title);
            if (!extraText.equals("")) {
                extraText += ": ";
            }
            extraText += link;

            sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
        }
        if (sendIntent != null) {
            // The send intent starts directly, without a chooser.
            startActivity(sendIntent);
        }
        // The share item counts as handled even when nothing was sent.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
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
    }
}
