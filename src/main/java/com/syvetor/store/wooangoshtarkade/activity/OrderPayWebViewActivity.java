/*
 * Opens an order's payment page, passed in the "order_pay_url" extra, inside a WebView with
 * JavaScript and cookies enabled. A progress bar follows page loading and hides at completion. The
 * close button in the action bar ends the activity.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.utils.ProgressBarHelper;

public class OrderPayWebViewActivity extends CustomActivity {

    WebView mWebView;
    ProgressBar mProgressBar;
    View mProgressContainerView;

    public static Intent newIntent(Context packageContext, String orderPayUrl) {
        Intent intent = new Intent(packageContext, OrderPayWebViewActivity.class);
        intent.putExtra("order_pay_url", orderPayUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_pay_web_view);

        mProgressContainerView = findViewById(R.id.progress_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle("پرداخت سفارش");
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowTitleEnabled(false);
        }


        // Cookies are accepted so the payment pages can keep a session across redirects.
        CookieManager.getInstance().setAcceptCookie(true);

        mWebView = (WebView) findViewById(R.id.webview);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        ProgressBarHelper.applyMainColorToProgressBar(mActivity, mProgressBar);

        String orderPayUrl = getIntent().getStringExtra("order_pay_url");


        WebSettings webSettings = mWebView.getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
        }
        // Links and redirects load in this same WebView instead of leaving for a browser.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        mWebView.loadUrl(orderPayUrl);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // The progress view shows while a page loads and hides only when progress reaches
                // 100.
                if (newProgress == 100) {
                    mProgressContainerView.setVisibility(View.GONE);
                } else {
                    mProgressContainerView.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Close finishes the activity and marks the item handled, while other items go to
                // the superclass.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
