package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.OkHttpClient;

public class BaseActivity extends AppCompatActivity {
    protected AppContainer mAppContainer;
    protected OkHttpClient mOkHttpClient;
    protected ObjectMapper mObjectMapper;
    protected AppCompatActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mActivity = this;
        // The cast requires the application class to be AppContainer, or onCreate throws
        // ClassCastException.
        this.mAppContainer = (AppContainer) getApplication();

        this.mOkHttpClient = this.mAppContainer.getOkHttpClient();
        this.mObjectMapper = new ObjectMapper();
        // Skip JSON fields with no matching property instead of failing the whole read.
        this.mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so returning to any screen redirects once the store is
        // unavailable.
        if (!this.mAppContainer.isAppIsAvailable()) {
            Intent intent = new Intent(this, StoreUnAvailableActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Finishing this activity keeps Back from leading the user into it again.
            this.finish();
        }
    }

    /**
     * Shows the snackbar of a failed request, in the app's font, which stays until the user acts;
     * its action runs retry. Call it on the UI thread.
     */
    protected void showRetrySnackbar(View.OnClickListener retry) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "خطا در اتصال", Snackbar.LENGTH_INDEFINITE)
                .setAction("تلاش مجدد", retry);
        View sbView = snackbar.getView();
        TextView messageTextView = (TextView) sbView.findViewById(R.id.snackbar_text);
        messageTextView.setTextColor(Color.WHITE);
        messageTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        TextView actionTextView = (TextView) sbView.findViewById(R.id.snackbar_action);
        actionTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
        actionTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        snackbar.show();
    }
}
