package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that tells WebViewPager whether the page can still scroll sideways.
 */
public class ExtendedWebView extends WebView {
    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canScrollBy(int direction) {
        return canScrollHorizontally(direction);
    }
}
