/*
 * Opens a store page in a WebView and hides the progress overlay once loading reaches 100. The
 * title and page id come from the extras that newIntent sets.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.config.Config;

import okhttp3.HttpUrl;

/**
 * Shows a page of the store, the one WordPress serves at the site's address with ?page_id=.
 */
public class PageContentActivity extends CustomActivity {

    /**
     * Callers such as the drawer's page rows build the intent here, so the extra keys match the
     * ones onCreate reads.
     */
    public static Intent newIntent(Context packageContext, int pageId, String title) {
        Intent intent = new Intent(packageContext, PageContentActivity.class);
        intent.putExtra("page_id", pageId);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This reuses the payment web layout, which has to provide toolbar, webview and
        // progress_container.
        setContentView(R.layout.activity_order_pay_web_view);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupActionBar();
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

        final View progressContainerView = findViewById(R.id.progress_container);
        WebView webView = (WebView) findViewById(R.id.webview);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressContainerView.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        // HttpUrl keeps any path and query of the store address and appends the page id as an
        // encoded parameter. For example, page 12 adds page_id=12, and a missing extra gives
        // page_id=0.
        webView.loadUrl(HttpUrl.get(Config.WC_URL).newBuilder()
                .addQueryParameter("page_id", String.valueOf(getIntent().getIntExtra("page_id", 0)))
                .build().toString());
    }
}
