/*
 * Defines one RSS list screen by overriding RSSActivityBase hooks for its layout, feed URL string,
 * adapter, link-open mode, detail screen, up target and theme. A pull on the swipe container calls
 * loadFeed(true); onLoadStarting and onRefreshStopped set and clear that container's spinner.
 */
package com.mivorio.dev403604.app370661;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss_1586365005_90962eece7 extends RSSActivityBase {
  /**
   * Static, so a single presenter is shared by all instances of this class and outlives any one of
   * them.
   */
  private static ActivityPresenter provider;

  private static MivorioActivity.LicenseChecker adHelper = new MivorioActivity.LicenseChecker();
  private SwipeRefreshLayout swipeRefresh;
  /**
   * Read by createAdapter and isMediaSupported alike, so the thumbnail setting and the media flag
   * never diverge.
   */
  private boolean showThumbnails = true;
  int layoutStyle = LinkMode.DETAILS;

  @Override
  protected final boolean checkLicense() 
  {
    return adHelper.check(this, "none");		
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.rss_main);
  }

  @Override
  public final Presenter getPresenter() 
  {
    // Created on the first call only; every later call returns the stored presenter.
    if (provider == null)
    {
      provider = new ActivityPresenter();
    }
    return provider;
  }

  @Override
  protected final RecyclerView.Adapter createAdapter()
  {
    // rss_list_icon_primary_title_date_01 rows with a "16:9" string; this activity is passed for
    // three adapter roles.
    return new ChannelAdapter(this, this, this, R.layout.rss_list_icon_primary_title_date_01, showThumbnails, "16:9");
  }

  @Override
  protected final int getLinkOpenMode()
  {
    return layoutStyle;
  }

  @Override
  protected final String getFeedUrl()
  {
    return getString(R.string.Rss_1586365005_90962eece7_rss_feed_url);
  }

  @Override
  protected final boolean isMediaSupported()
  {
    return showThumbnails;
  }

  @Override
  protected final String getDefaultTitle()
  {
    return "RSS";
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);

    setActivityTitle(R.string.Rss_1586365005_90962eece7_activity_title);

    // No swipe_container in the layout gives null here, so no pull listener is set and the spinner
    // hooks are skipped.
    swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
    if (swipeRefresh != null)
    {			
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
      {
        @Override
        public final void onRefresh()
        {
          loadFeed(true);
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
    // The menu items are inflated before super runs; its result decides whether the menu shows.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {		
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
  }


  @Override
  protected final String getDefaultSubtitle()
  {
    // Uses the activity title string again as the default subtitle.
    return getString(R.string.Rss_1586365005_90962eece7_activity_title);
  }

  @Override
  protected final void onRefreshStopped()
  {
    if (swipeRefresh != null)
    {
      swipeRefresh.setRefreshing(false);
    }
  }

  @Override
  protected final void onLoadStarting()
  {
    if (swipeRefresh != null)
    {
      swipeRefresh.setRefreshing(true);
    }			
  }

  @Override
  protected final Class<?> getDetailActivityClass()
  {
    return RSSClassicContentActivity.class;
  }
  
  @Override
  public final String[] getActivityClasses() 
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected final Intent getUpIntent() 
  {
    // Up navigation leads back to this same class.
    return ThemeUtils.createIntent(this, Rss_1586365005_90962eece7.class);
  }
  
  @Override
  protected final int getThemeResourceId() 
  {
    return R.style.ActivityTheme_Rss_1586365005_90962eece7;
  }
}
