/*
 * Wires one RSS feed into RSSActivityBase: the overrides return its feed URL, title and subtitle
 * from resources named after this class, along with its own theme, the rss_main layout, a
 * card-style ChannelAdapter and RSSClassicContentActivity for item details. Card mode drives the
 * adapter style and the media-support answer together. If the layout has a swipe container,
 * pulling it calls loadFeed, and the load-start and refresh-stop overrides toggle its spinner.
 * Static fields hold a license checker and a lazily built presenter shared by all instances.
 */
package com.mivorio.dev403604.app370661;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;

public class Rss_1586364360_f5976d6106 extends RSSActivityBase {
    /**
     * One checker is shared by all instances, and it is queried with "none".
     */
    private static MivorioActivity.LicenseChecker adHelper = new MivorioActivity.LicenseChecker();	
	/**
	 * Built on the first getPresenter call and kept for later instances.
	 */
	private static ActivityPresenter presenter;
	/**
	 * Read by createAdapter and isMediaSupported, so it sets both the list style and media
	 * support.
	 */
	private boolean cardMode = true;
    private SwipeRefreshLayout refreshLayout; 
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
	    if (presenter == null) {
	        // Lazy creation: only the first call allocates, and later calls return the cached
	        // presenter.
	        presenter = new ActivityPresenter();
	    }
	    return presenter;
	}

	@Override
	protected final RecyclerView.Adapter createAdapter() {
	    // "16:9" goes to the adapter as a string, beside the list item layout and the card flag.
	    return new ChannelAdapter(this, this, this, R.layout.rss_list_icon_primary_title_date_01, cardMode, "16:9");
	}

	@Override
	protected final int getLinkOpenMode() {
	    return layoutMode;
	}

	@Override
	protected final String getFeedUrl() {
	    return getString(R.string.Rss_1586364360_f5976d6106_rss_feed_url);
	}

    @Override
    protected final boolean isMediaSupported() {
        return cardMode;
    }

	@Override
	protected final String getDefaultTitle() {
		return "RSS";
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setActivityTitle(R.string.Rss_1586364360_f5976d6106_activity_title);
        // The layout may lack swipe_container, so this stays null and the refresh hooks check for
        // that.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {        	
                @Override
                public final void onRefresh() {
                    // Pulling down reloads the feed via the base class's loadFeed.
                    loadFeed(true);
                }
            });        
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.rss_list_options_menu, menu);
        // The menu resource is inflated before deferring to the base class, whose result is
        // returned.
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
        // Reuses the activity title string as the subtitle.
        return getString(R.string.Rss_1586364360_f5976d6106_activity_title);
    }

    @Override
    protected final void onRefreshStopped() {
        if (refreshLayout != null) { 
            // Hides the refresh spinner if the container exists.
            refreshLayout.setRefreshing(false);
        }        
    }
    
    @Override
    protected final void onLoadStarting() {
        if (refreshLayout != null) { 
            // Shows the refresh spinner if the container exists.
            refreshLayout.setRefreshing(true);
        }                
    }    
    
    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        // Up navigation targets this same activity class.
        return ThemeUtils.createIntent(this, Rss_1586364360_f5976d6106.class);	
    }

    @Override
    protected final int getThemeResourceId() {
        return R.style.ActivityTheme_Rss_1586364360_f5976d6106;
    }    
}
