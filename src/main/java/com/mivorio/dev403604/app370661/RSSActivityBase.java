package com.mivorio.dev403604.app370661;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Base for feed lists. It fetches a feed through RssService, tracks it with broadcast receivers
 * and shows cached items through loader 1.
 */
public abstract class RSSActivityBase extends MivorioRecyclerActivity
        implements LoaderManager.LoaderCallbacks, ChannelAdapter.OnItemOpenListener,
        ChannelAdapter.OnItemShareListener
{
    /**
     * The URL set by this screen's onCreate. Both receivers compare broadcasts against it.
     */
    private String feedUrl;

    // Broadcast receiver for when the RSS service starts
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Start the refresh progress animation
            String url = intent.getStringExtra("URL");
            // Broadcasts for other feeds are ignored.
            if (url != null && url.equals(feedUrl)) {
                startRefreshing();
            }
        }
    }
    private RSSStartReceiver startReceiver;

    // Broadcast receiver for when the RSS service completes
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // Apart from FEED_STARTING, only broadcasts for this feed count. STARTING=true falls
            // through to start the animation.
            if (!intent.getAction().equals("com.mivorio.dev403604.app370661.intent.action.FEED_STARTING")) {
                if (url == null || !url.equals(feedUrl)) {
                    return;
                }
                if (!starting) {
                    // Close the refresh animation
                    stopRefreshing();

                    // Clearing the receiver lets the next loadFeed start a fetch. loadFeed does
                    // nothing while it is set.
                    unregisterResponseReceiver();

                    // Update the date on which this feed was updated
                    String now = DateFormats.now();
                    ContentResolver contentResolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", now);
                    // last_update is written only on completion. loadFeed empties it before a
                    // fetch, so an interrupted fetch is retried next time.
                    contentResolver.update(FeedContract.ChannelTable.CONTENT_URI, values,
                            "_id=?", new String[] {"" + channelId});
                    return;
                }
            }
            startRefreshing();
        }
    }
    private RSSResponseReceiver responseReceiver;
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    /**
     * -1 until loadFeed finds the channel row. The loader and detail extras use this value.
     */
    private long channelId = -1;

    /**
     * -1 means the theme has not been resolved yet.
     */
    int themeResourceId = -1;

    /**
     * Defines all of the ways we can respond to a user clicking on an item in this list
     */
    public static final class LinkMode {
        /**
         * Open the details view without going outside of the app
         */
        public static final int DETAILS = 1;
        /**
         * Open the details view and load the link into a webview
         */
        public static final int DETAILS_IN_APP = 2;
        /**
         * Open the link in the user's chosen browser
         */
        public static final int EXTERNAL_BROWSER = 3;

        private static final int[] VALUES = {DETAILS, DETAILS_IN_APP, EXTERNAL_BROWSER};

        public static int[] values() {
            // Returns a copy so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected LinkMode() {
        }
    }

    private void registerStartReceiver() {
        // The null check keeps onCreate and onResume from registering a second receiver.
        if (startReceiver == null) {
            // Start listening for changes in the RSS service
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev403604.app370661.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new RSSStartReceiver();

            registerReceiver(startReceiver, intentFilter);
        }
    }

    /**
     * Returns the class of the activity that shows the details of an item
     * @return
     */
    protected abstract Class<?> getDetailActivityClass();

    /**
     * Returns the way that links should be opened when clicking on an item, one of the
     * {@link LinkMode} constants
     * @return
     */
    protected abstract int getLinkOpenMode();

    /**
     * Returns an Intent that will be used for navigation up in the details view of an item
     *
     * @return
     */
    protected abstract Intent getUpIntent();

    @Override
    public final void onItemOpen(Cursor item, int position) {
        // Only handle valid item positions
        if (position >= 0) {
            String link = item.getString(item.getColumnIndexOrThrow("link"));

            Intent intent = null;
            switch (getLinkOpenMode()) {
                case LinkMode.DETAILS:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                // Leaves intent null, so no detail activity starts. Unknown modes also leave it
                // null and do nothing.
                case LinkMode.EXTERNAL_BROWSER:
                    // Open the item in the user's default browser
                    try {
                        StoreLauncher.openUrl(this, link);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(RSSActivityBase.this, R.string.error_loading_url,
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case LinkMode.DETAILS_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
            }
            if (intent != null) {
                // RSSContentActivity.onCreate reads every one of these keys except
                // ThemeResourceId.
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE",
                        ThemeUtils.getTitle(this, themeResourceId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", getThemeResourceId());

                try {
                    IntentLauncher.launch(this, intent);
                } catch (ActivityNotFoundException e) {
                    // Activity isn't installed, don't open anything
                }
            }
        }
    }

    protected abstract int getThemeResourceId();

    /**
     * Loads the current feed
     */
    public final void loadFeed(boolean ignoreUpdateDate) {
        // A non-null receiver means a fetch is in progress, so this call is ignored. A null or
        // empty URL does nothing.
        if (responseReceiver == null) {
            if (feedUrl != null && !feedUrl.equals("")) {
                ContentResolver contentResolver = getContentResolver();

                // Insert this channel into the channel table so an id is assigned and data can be added
                ContentValues values = new ContentValues();
                values.put("title", feedUrl);
                values.put("link", feedUrl);

                // The returned URI carries the channel row id that parseId reads below.
                Uri uri = contentResolver.insert(FeedContract.ChannelTable.CONTENT_URI, values);
                boolean fetchData = true;

                // Determine whether or not we need to fetch data for this feed
                String now = DateFormats.now();
                Cursor cursor = contentResolver.query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    channelId = ContentUris.parseId(uri);

                    // Get the date that this was last updated
                    if (!ignoreUpdateDate) {
                        String lastUpdate = cursor.getString(
                                cursor.getColumnIndexOrThrow("last_update"));
                        if (lastUpdate != null && !lastUpdate.equals("")) {
                            // Determine the difference between the last update and now
                            Date lastUpdateDate = DateFormats.parse(lastUpdate);
                            if (lastUpdateDate != null) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(lastUpdateDate);
                                // Throttle: last update 10:00 gives 10:05. At 10:04 or at exactly
                                // 10:05 nothing is fetched; at 10:06 it is.
                                cal.add(Calendar.MINUTE, 5); // We only want new data every 5 minutes
                                Date feedDate = cal.getTime();
                                Date currentDate = DateFormats.parse(now);

                                // If either date fails to parse, this stays -1 and the feed is
                                // fetched.
                                int dateComparison = -1;
                                if (feedDate != null && currentDate != null) {
                                    dateComparison = feedDate.compareTo(currentDate);
                                }
                                fetchData = dateComparison < 0;
                            }
                        }
                    }

                    cursor.close();
                } else {
                    // No channel row means no fetch, and channelId keeps its previous value.
                    fetchData = false;
                }

                // Populate the data
                if (fetchData) {
                    // A manual refresh (ignoreUpdateDate) skips the throttle and does not notify
                    // the subclass.
                    if (!ignoreUpdateDate) {
                        onLoadStarting();
                    }

                    // Watch for responses from our feed service
                    IntentFilter intentFilter = new IntentFilter("com.mivorio.dev403604.app370661.intent.action.FEED_PROCESSED");
                    intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                    responseReceiver = new RSSResponseReceiver();

                    // Registered before the service starts, so the completion broadcast cannot be
                    // missed.
                    registerReceiver(responseReceiver, intentFilter);

                    // Since we will be reloading for this channel we need to reset the update date
                    // so that on completion it can be updated properly
                    ContentValues updateValues = new ContentValues();
                    // Empty last_update means "fetch again" to the throttle check above.
                    updateValues.put("last_update", "");
                    contentResolver.update(FeedContract.ChannelTable.CONTENT_URI, updateValues,
                            "_id=?", new String[] {"" + channelId});

                    // Start the service that will fetch the feed data and store it in the database
                    Intent intent = new Intent(this, RssService.class);
                    intent.putExtra("URL", feedUrl);
                    intent.putExtra("CHANNEL_ID", channelId);
                    intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                    // The service also drops stored items no longer in the feed.
                    intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
                    startService(intent);
                } else {
                    // Still need to unregister the response receiver so it doesn't stay active
                    unregisterResponseReceiver();
                }
            }
        }
    }

    /**
     * Returns whether this activity supports downloading of media files
     * @return
     */
    protected abstract boolean isMediaSupported();

    @Override
    protected final boolean isRefreshable() {
        return false;
    }

    @Override
    public final void onItemShare(Cursor item, int position) {
        // Only handle valid item positions
        if (position >= 0) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            String link = item.getString(item.getColumnIndexOrThrow("link"));

            String extraText = item.getString(item.getColumnIndexOrThrow("title"));
            if (!extraText.equals("")) {
                extraText += ": ";
            }
            extraText += link;

            sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
        }
    }

    @Override
    protected final String getActivityType() {
        return getDefaultTitle();
    }

    /**
     * Returns the default title for this activity
     * @return
     */
    protected abstract String getDefaultTitle();

    @Override
    protected final String getActivityTitle() {
        return getDefaultSubtitle();
    }

    /**
     * Returns the default subtitle for this activity
     * @return
     */
    protected abstract String getDefaultSubtitle();

    @Override
    public final void finalizeAdSetup() {
        super.finalizeAdSetup();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Notifies the subclass that loading has begun
     */
    protected abstract void onLoadStarting();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before registerStartReceiver and loadFeed, which both read it.
        feedUrl = getFeedUrl();
        if (themeResourceId == -1) {
            themeResourceId = ThemeUtils.getThemeId(this);
        }

        registerStartReceiver();
        // Runs before initLoader so the loader queries with the channelId that loadFeed resolved.
        loadFeed(false);

        // Load the data in the background in case there is any cached data
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns the url where the feed can be loaded
     * @return
     */
    protected abstract String getFeedUrl();

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Configure the query
        String[] adapterProjection = { "_id", "title", "summary", "description", "content", "link",
                "media_link", "pubdate", "_data", "thumb"
        };
        String[] selectionArgs = { Long.toString(channelId) };
        return new CursorLoader(this, FeedContract.ItemTable.CONTENT_URI,
                adapterProjection, "channel_id = ?", selectionArgs, FeedContract.ItemTable.DEFAULT_SORT_ORDER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        // Replays a start requested before the menu existed.
        if (refreshing) {
            startRefreshing();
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
                swapCursor(cursor);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the old cursor, which the loader closes on reset.
        swapCursor((Cursor) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // A manual refresh bypasses the five-minute throttle.
            loadFeed(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (startReceiver != null) {
            // Both receivers are dropped while paused. onResume registers them again.
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        stopRefreshing();

        // Stop the feed service if it is still running
        Intent intent = new Intent(this, RssService.class);
        // A fetch stopped here leaves last_update empty, so loadFeed in onResume fetches again.
        stopService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        registerStartReceiver();

        // The throttle decides whether resuming triggers a fetch.
        loadFeed(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    protected final void unregisterResponseReceiver() {
        // Safe to call repeatedly. Nulling the field re-enables loadFeed.
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Starts the refresh animation, or remembers to start it once the menu item exists
     */
    protected final void startRefreshing() {
        // Without a menu item yet, only the flag is set. onCreateOptionsMenu picks it up.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * Stops the refresh animation
     */
    protected final void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The subclass is notified even when there is no menu item to stop.
        onRefreshStopped();
        // Cleared so a menu created later does not restart the animation.
        refreshing = false;
    }

    /**
     * This method gets called when the refreshing animation stops to let the subclass know that it
     * should remove any side effects of the refreshing animation.
     */
    protected abstract void onRefreshStopped();
}
