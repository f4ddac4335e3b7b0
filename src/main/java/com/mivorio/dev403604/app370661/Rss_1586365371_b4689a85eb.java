/*
 * Configures one RSS feed screen through overrides of RSSActivityBase. It supplies the feed URL,
 * title, subtitle and theme from resources specific to this class, along with the list layout,
 * adapter, detail screen and up-navigation target. onCreate hooks up the swipe container so a pull
 * calls loadFeed(true), and the onLoadStarting and onRefreshStopped overrides turn its spinner on
 * and off. The presenter and license checker live in static fields, so every instance of this
 * class shares them.
 */
package com.mivorio.dev403604.app370661;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss_1586365371_b4689a85eb extends RSSActivityBase
{
    /**
     * Static, so one presenter is shared by every instance and outlives a single activity while
     * the process runs; getPresenter creates it on the first call.
     */
    private static ActivityPresenter sPresenter;
    private static MivorioActivity.LicenseChecker sHelper = new MivorioActivity.LicenseChecker();

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkLicense() {
        // Returns the shared checker's answer for this activity, called with the fixed argument
        // "none".
        return sHelper.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.rss_main);
    }

    @Override
    public final Presenter getPresenter() {
        if (sPresenter == null) {
            sPresenter = new ActivityPresenter();
        }
        return sPresenter;
    }

    @Override
    protected final RecyclerView.Adapter createAdapter() {
        // Builds a new adapter on each call, passing this activity as the first three arguments,
        // then the refreshEnabled flag and the fixed "16:9" string.
        return new ChannelAdapter(this, this, this, R.layout.rss_list_icon_primary_title_date_01, refreshEnabled, "16:9");
    }

    @Override
    protected final int getLinkOpenMode() {
        return viewMode;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss_1586365371_b4689a85eb_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        // Reads the same flag that is given to the adapter, so both follow refreshEnabled, which
        // starts true and is not changed in this class.
        return refreshEnabled;
    }

    @Override
    protected final String getDefaultTitle() {
        return "RSS";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title and the default subtitle come from the same string resource.
        setActivityTitle(R.string.Rss_1586365371_b4689a85eb_activity_title);

        // If the layout has no view with this id, the field stays null and the refresh listener
        // and both spinner hooks are skipped.
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeContainer != null) {

            swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    loadFeed(true);
                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected final String getDefaultSubtitle() {
        return getString(R.string.Rss_1586365371_b4689a85eb_activity_title);
    }

    private SwipeRefreshLayout swipeContainer;
    private boolean refreshEnabled = true;
    int viewMode = RSSActivityBase.LinkMode.DETAILS;

    @Override
    protected final void onRefreshStopped() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    protected final void onLoadStarting() {
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(true);
        }
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        // Up navigation points back to this same class.
        return ThemeUtils.createIntent(this, Rss_1586365371_b4689a85eb.class);
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss_1586365371_b4689a85eb;
    }
}
