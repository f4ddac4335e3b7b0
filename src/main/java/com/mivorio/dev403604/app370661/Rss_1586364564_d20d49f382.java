/*
 * Feed list activity that fills in RSSActivityBase's hooks with constants: a feed URL and a title
 * from this class's string resources, the rss_main layout, a ChannelAdapter row layout, and
 * RSSClassicContentActivity as the detail class. In onCreate an optional SwipeRefreshLayout is
 * looked up and wired to loadFeed(true), and the load hooks turn its refreshing indicator on and
 * off. Because the presenter and the license checker are static, all instances of this class share
 * them.
 */
package com.mivorio.dev403604.app370661;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss_1586364564_d20d49f382 extends RSSActivityBase {

    /**
     * Built on first use in getPresenter and held statically. Every instance of this class,
     * including one recreated after a configuration change, receives this one presenter while the
     * process runs.
     */
    private static ActivityPresenter dataSource;
    private static MivorioActivity.LicenseChecker adHelper = new MivorioActivity.LicenseChecker();
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Both createAdapter and isMediaSupported read this flag, so thumbnails in the list and the
     * reported media support cannot drift apart.
     */
    private boolean thumbnailsEnabled = true;
    int layoutMode = RSSActivityBase.LinkMode.DETAILS;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkLicense() {
        return adHelper.check(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.rss_main);
    }

    @Override
    public final Presenter getPresenter() {
        if (dataSource == null) {
            dataSource = new ActivityPresenter();
        }
        return dataSource;
    }

    @Override
    protected final RecyclerView.Adapter createAdapter() {
        // Besides the activity itself, which is passed as the first three arguments, the adapter
        // gets a fixed row layout, the thumbnail flag and the ratio string "16:9".
        return new ChannelAdapter(this, this,
                this,
                R.layout.rss_list_icon_primary_title_date_01,
                thumbnailsEnabled,
                "16:9");

    }

    @Override
    protected final int getLinkOpenMode() {
        return layoutMode;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss_1586364564_d20d49f382_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupported() {
        return thumbnailsEnabled;
    }

    @Override
    protected final String getDefaultTitle() {
        String title = "RSS";
        return title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Rss_1586364564_d20d49f382_activity_title);
        // Placed after super.onCreate because findViewById returns views only after a content view
        // is set, and none is set earlier in this method.
        swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe_container);

        // Null when the layout lacks swipe_container. Swipe refresh is then off, and the spinner
        // hooks below become no-ops.
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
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

        // The items are added before super runs, so the base class works with a populated menu,
        // and whatever it returns is passed back.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected final String getDefaultSubtitle() {
        return getString(R.string.Rss_1586364564_d20d49f382_activity_title);
    }

    @Override
    protected final void onRefreshStopped() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void onLoadStarting() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        return ThemeUtils.createIntent(this, Rss_1586364564_d20d49f382.class);
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss_1586364564_d20d49f382;
    }
}
