/*
 * Holds off the ViewPager's own swipe while an ExtendedWebView child reports it can still scroll
 * by the negated delta.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager  extends ViewPager {

            public WebViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        @Override
        public final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
            if (v instanceof ExtendedWebView) {
            return ((ExtendedWebView)v).canScrollBy(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
        }
        }
