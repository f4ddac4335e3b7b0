/*
 * A concrete detail screen that pages through a channel's items, one RSSContentFragment per item.
 * The base class loads the items and hands the cursor to the ClassicPagerAdapter built here. The
 * adapter builds each page from its cursor row: it picks the body text with getContentText and
 * turns the pubdate into a relative string. The options menu depends on the item the pager
 * currently shows and on openLinkInApp.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    @Override
    protected final boolean isRefreshable() {
        return true;
    }

    @Override
    public final String[] getTabTitles() {
        // No tab titles are supplied, even though tabs are reported as enabled.
        return new String[0];
    }

    @Override
    protected final String getActivityType() {
        return "RSS Content";
    }

    @Override
    protected final boolean isTabsEnabled() {
        return true;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    protected final ItemPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager findPager() {
        // The cast requires the view with id pager in rss_details_main to be a WebViewPager.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final int getOptionsMenuResId() {
        String currentLink = "";
        // Before the loader has delivered, the cursor can be null, and currentLink then stays
        // empty.
        Cursor data = pagerAdapter.getCursor();
        if (data != null && viewPager != null) {
            if (data.moveToPosition(viewPager.getCurrentItem())) {
                currentLink = data.getString(data.getColumnIndexOrThrow("link"));
            }
        }

        // The refresh menu is used only when links open in the app and the current item has a
        // link; for example, openLinkInApp true with link "" selects
        // rss_content_options_menu_no_refresh.
        return openLinkInApp && !currentLink.equals("") ? R.menu.rss_content_options_menu :
                R.menu.rss_content_options_menu_no_refresh;
    }

    public final class ClassicPagerAdapter extends ItemPagerAdapter {
        public ClassicPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @Override
        public final Fragment createFragment(Cursor data) {
            String title = data.getString(data.getColumnIndexOrThrow("title"));
            String link = data.getString(data.getColumnIndexOrThrow("link"));
            String content = getContentText(data);
            String pubDateString = "";
            // A null or empty pubdate leaves pubDateString as "", so the fragment gets no date
            // text.
            String date = data.getString(data.getColumnIndexOrThrow("pubdate"));
            if (date != null && !date.equals("")) {
                Date pubDate = DateFormats.parse(date);
                // The relative date is measured against the time the page is created, not the time
                // it is shown.
                Date currentDate = new Date();
                // A pubdate that DateFormats cannot parse also gives "", the same as a missing
                // date.
                pubDateString = pubDate != null ?
                        DateFormats.formatRelative(pubDate, currentDate) :
                        "";
            }
            // openLinkInApp comes from the intent extras read by the base onCreate.
            return RSSContentFragment.newInstance(title, link, content, pubDateString, openLinkInApp);
        }
    }
}
