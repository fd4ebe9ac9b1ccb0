/*
 * Picks the first screen by loading shop options: from the server when a connection is reported,
 * and from a cache file otherwise. Online, after a one-second delay it requests get_options_v2,
 * maps the data object to ShopOptionsV2, writes that object's text to the cache file, stores the
 * options in mAppContainer and opens HomeActivity. Offline, it reads the cached text back, maps it
 * the same way and opens HomeActivity after two seconds. A failed request, a non-2xx code, a body
 * that will not map, or a missing or unreadable cache opens GetOptionsInternetErrorActivity
 * instead; each path finishes this activity.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.ShopOptionsV2;
import com.syvetor.store.wooangoshtarkade.utils.ConnectionDetector;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity
{
	private static final String TAG = SplashActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Created on the main thread in onCreate, so the delayed runnables run there.
		android.os.Handler handler = new android.os.Handler();

		if(ConnectionDetector.isConnected(this))
		{
			Log.d(TAG, "Internet Connection: Connected");
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegment("get_options_v2").build();
					Log.d("Splash", "Url: " + url);

					Request request = new Request.Builder()
									.url(url).build();

					mOkHttpClient.newCall(request)
									.enqueue(new Callback()
									{
										@Override
										public void onFailure(Call call, IOException e)
										{
											// Runs on an OkHttp worker thread, both for transport
											// errors and when onResponse passes on a bad result.
											Log.e(TAG, e.getMessage(), e);
											Intent intent = new Intent(SplashActivity.this, GetOptionsInternetErrorActivity.class);
											startActivity(intent);
											finish();
										}

										@Override
										public void onResponse(Call call, Response response) throws IOException
										{
											int code = response.code();
											String body = response.body().string();
											Log.d("AppOptions", "Code: " + code + ", Body: " + body);

											// Only a 2xx response with options that map moves on.
											// Any other code, or a body that does not parse or map,
											// opens the error screen as a failed request does.
											if(response.isSuccessful())
											{
												try
												{
													JSONObject jsonObject = new JSONObject(body);
													JSONObject dataJSONObject = jsonObject.getJSONObject("data");

													ShopOptionsV2 shopOptions =
																	mObjectMapper.readValue(dataJSONObject.toString(), ShopOptionsV2.class);
													Log.d("App", "mShopOptions: " + shopOptions);

													// The text is written as a serialized Java String
													// through ObjectOutputStream, not as plain JSON, so
													// the offline branch must read it with
													// ObjectInputStream and cast it to String. The path
													// resolves to shop_options.json in the cache
													// directory, the same file the offline branch opens.
													// This write comes before setShopOptions, so a
													// failed write leads to the error screen.
													ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(getCacheDir(), "")
																	+ File.separator + "shop_options.json"));
													out.writeObject(dataJSONObject.toString());
													out.close();


													mAppContainer.setShopOptions(shopOptions);
													// Start main activity
													Intent intent = new Intent(mActivity, HomeActivity.class);
													startActivity(intent);
													finish();
												} catch(JSONException | IOException e)
												{
													onFailure(call, new IOException(e));
												}
											} else
											{
												onFailure(call, new IOException("Code: " + code));
											}
										}
									});
				}
			}, 1000);
		} else
		{
			Log.d(TAG, "Internet Connection: Not Connected");

			// This file exists only after an earlier online start completed the write above.
			final File file = new File(getCacheDir() + File.separator + "shop_options.json");
			if(file.exists())
			{
				// try-with-resources closes the stream on every path; a read, class or mapping
				// failure goes to the error screen after the same two-second delay.
				try(ObjectInputStream input = new ObjectInputStream(new FileInputStream(file)))
				{
					String json = (String) input.readObject();
					ShopOptionsV2 shopOptions = mObjectMapper.readValue(json, ShopOptionsV2.class);
					Log.d("APP", "mShopOptionsOffline: " + shopOptions);
					mAppContainer.setShopOptions(shopOptions);

					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// Start main activity
							Intent intent = new Intent(mActivity, HomeActivity.class);
							startActivity(intent);
							finish();
						}
					}, 2000);
				} catch(IOException | ClassNotFoundException e)
				{
					Log.e("App", e.getMessage(), e);

					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Intent intent = new Intent(mActivity, GetOptionsInternetErrorActivity.class);
							startActivity(intent);
							finish();
						}
					}, 2000);
				}
			} else
			{
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Intent intent = new Intent(mActivity, GetOptionsInternetErrorActivity.class);
						startActivity(intent);
						finish();
					}
				}, 2000);
			}
		}
	}
}
