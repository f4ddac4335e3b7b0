/*
 * Shows one feed item in an ExtendedWebView that is the fragment's whole view: newInstance packs
 * the item into the arguments, onCreateView either loads the link or renders the item as HTML, and
 * refresh reloads whatever the view holds.
 */
package com.mivorio.dev403604.app370661;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

/**
 * One item of the detail pager: its title, date and content, or the page of its link when links
 * open in the app (refresh reloads that page).
 */
public class RSSContentFragment extends Fragment implements Refreshable {
    private ExtendedWebView webView;

    /**
     * The values go into the arguments bundle rather than fields, so the framework restores them
     * when it recreates the fragment.
     */
    public static RSSContentFragment newInstance(String title, String link, String contentHtml, String relDate,
                                                 boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", contentHtml);
        args.putString("date", relDate);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (ExtendedWebView) inflater.inflate(R.layout.rss_content_fragment, container, false);
        Bundle args = getArguments();
        String link = args.getString("link");
        if (args.getBoolean("openLinkInApp")) {
            // A plain WebViewClient keeps the page, and links clicked in it, loading inside this
            // view.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(link);
        } else {
            // Title and date are escaped as text, while the content is inserted as markup.
            String html = "<h2>" + TextUtils.htmlEncode(args.getString("title")) + "</h2><p>"
                    + TextUtils.htmlEncode(args.getString("date")) + "</p>" + args.getString("content");
            // The link is the base URL, so relative links and images in the content resolve
            // against it.
            webView.loadDataWithBaseURL(link, html, "text/html", "utf-8", null);
        }
        return webView;
    }

    @Override
    public void refresh() {
        // The view exists only after onCreateView, so an earlier refresh does nothing.
        if (webView != null) {
            webView.reload();
        }
    }
}
