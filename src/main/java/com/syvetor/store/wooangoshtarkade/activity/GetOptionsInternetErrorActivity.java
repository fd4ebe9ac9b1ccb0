/*
 * Error screen whose retry button asks the server's get_options_v2 endpoint for the shop options
 * again. On a 2xx response, the "data" object is mapped onto ShopOptionsV2 and saved to the cache
 * directory. The options are then handed to the app container, HomeActivity is opened and this
 * screen finishes. Any network, status, parse or write failure goes through a single reset path
 * that re-enables the button and hides the spinner. OkHttp delivers callbacks on a background
 * thread, so that reset posts its view changes with runOnUiThread.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.rey.material.widget.ProgressView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOptionsInternetErrorActivity extends BaseActivity {
    private static final String TAG = GetOptionsInternetErrorActivity.class.getSimpleName();

    Button mRetryBtn;
    ProgressView mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_get_options_internet_error);

        // The spinner stays hidden until a retry is actually in flight.
        mProgressBar = (ProgressView) findViewById(R.id.progressBar);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        mRetryBtn = (Button) findViewById(R.id.retryBtn);
        mRetryBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button stops a second request from starting while one is pending.
                // Only onFail turns it back on, because success leaves this screen.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.start();
                mProgressBar.bringToFront();
                mRetryBtn.setEnabled(false);
                HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegment("get_options_v2").build();
                final Request request = new Request.Builder()
                        .url(url)
                        .build();
                mOkHttpClient.newCall(request).enqueue(new Callback() {
                    // Shared reset used by every failure branch. It has to go through
                    // runOnUiThread because it is called from OkHttp's worker thread.
                    private void onFail() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mRetryBtn.setEnabled(true);
                                mProgressBar.stop();
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        onFail();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        // A response body can be read only once, so it is kept in a string and
                        // used for both the log line and the parsing.
                        String body = response.body().string();
                        Log.d("AppOptions", "Code: " + code + ", Body: " + body);
                        // isSuccessful covers 2xx codes only. Any other status skips parsing and
                        // resets the screen.
                        if (response.isSuccessful()) {
                            try {
                                // Create a jsonObject from result and get the value of data attribute
                                JSONObject jsonObject = new JSONObject(body);
                                JSONObject data = jsonObject.getJSONObject("data");

                                // The "data" object is turned back into text so mObjectMapper can
                                // map it onto ShopOptionsV2. A missing "data" key throws
                                // JSONException, which is caught below.
                                ShopOptionsV2 shopOptions = mObjectMapper.readValue(data.toString(), ShopOptionsV2.class);
                                Log.d("App", "mShopOptions: " + shopOptions);

                                // Save data string into a file named shop_options.json
                                ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir(), "") + File.separator + "shop_options.json"));
                                out.writeObject(data.toString());
                                out.close();

                                mAppContainer.setShopOptions(shopOptions);
                                // Finishing after starting HomeActivity removes this error screen
                                // from the back stack.
                                Intent intent = new Intent(mActivity, HomeActivity.class);
                                startActivity(intent);
                                finish();
                            } catch (JSONException | IOException e) {
                                Log.e("APP", e.getMessage(), e);
                                onFail();
                            }
                        } else {
                            onFail();
                        }
                    }
                });
            }
        });
    }
}
