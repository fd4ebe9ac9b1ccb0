/*
 * Base for the app's activities. On create it takes the application's shared OkHttpClient and
 * builds its own ObjectMapper. On every resume it checks whether the store is available; if not,
 * it opens StoreUnAvailableActivity and finishes itself.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syvetor.store.wooangoshtarkade.AppContainer;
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
        // Throws ClassCastException unless the running Application object is an AppContainer.
        this.mAppContainer = (AppContainer) getApplication();

        this.mOkHttpClient = this.mAppContainer.getOkHttpClient();
        this.mObjectMapper = new ObjectMapper();
        // Lets JSON carrying fields the target classes lack still deserialize instead of failing.
        this.mObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!this.mAppContainer.isAppIsAvailable()) {
            Intent intent = new Intent(this, StoreUnAvailableActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.finish();
        }
    }
}
