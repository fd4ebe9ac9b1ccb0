/*
 * Fetches the shipping options for the current cart, shows them as radio buttons and stores the
 * user's choice before the payment step. onCreate sets up the toolbar and views, then calls
 * getShippingMethods, which posts the cart session as JSON with OkHttp. The callback runs on a
 * background thread, where it parses the rates into mShippingRates, and it hands all view work to
 * runOnUiThread. When shipping is needed and rates exist, the Next button saves the checked rate
 * to the cart and opens SelectPaymentMethodActivity; otherwise the screen clears the rate and
 * moves straight on. Network errors, error statuses and parse errors show a snackbar whose action
 * calls getShippingMethods again.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.ShippingRate;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectShippingMethodActivity extends BaseActivity
{

    private static final String TAG = SelectShippingMethodActivity.class.getSimpleName();

    Toolbar mToolbar;

    ProgressBar mProgressBar;

    RadioGroup mShippingMethodsRadioGroup;

    Button mNextBtn;

    /**
     * Rates parsed from the latest response. The callback fills this list on the OkHttp thread,
     * and the UI thread reads it to build radio buttons and to map the checked button back to a
     * rate.
     */
    List<ShippingRate> mShippingRates;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_shipping_method);
        // Created before getShippingMethods runs, because the response callback clears this list
        // and adds to it.
        mShippingRates = new ArrayList<>();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle("انتخاب شیوه ارسال");
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mShippingMethodsRadioGroup = (RadioGroup) findViewById(R.id.shippingMethodsRadioGroup);
        mNextBtn = (Button) findViewById(R.id.nextBtn);


        mNextBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());


        /*
         * calling getShippingMethods() in first time
         * */
        getShippingMethods();

    }

    /*
     * requests shipping methods from server
     * */
    private void getShippingMethods()
    {

        // Loading state: the spinner shows, the list is hidden and Next is disabled until a usable
        // response arrives. The same state is set again on each retry from the snackbar.
        mProgressBar.setVisibility(View.VISIBLE);
        mShippingMethodsRadioGroup.setVisibility(View.GONE);
        mNextBtn.setEnabled(false);


        // The cart session body carries the customer id and shipping address; the last two
        // arguments are passed as null.
        JSONObject requestJson = mAppContainer.getShoppingCart().getCartSessionJSON(mAppContainer.getCustomer().getId(), mAppContainer.getCustomer().getShippingAddress(), null, null);

        Log.d(TAG, "requestJson: " + requestJson);


        HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegments("checkout/get_shipping_methods").build();

        Request request = new Request
                .Builder()
                .url(url)
                .header("Content-Type", "application/json; charset=utf-8")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestJson.toString()))
                .build();


        // enqueue returns at once, and both callbacks run off the main thread, so every view
        // change below goes through runOnUiThread.
        mOkHttpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {

                Log.e(TAG, e.getMessage(), e);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onFail();
                    }
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {

                // A response body can be read only once, so it is kept as a string for both the
                // log and the parse.
                String responseString = response.body().string();
                Log.d(TAG, "Response: " + responseString);

                if (response.isSuccessful())
                {
                    try
                    {

                        // For example, "<br>{...}" keeps only the text from the first { to the
                        // last }. If there is no brace, indexOf gives -1 and substring(-1, 0)
                        // throws StringIndexOutOfBoundsException, which the catch below handles.
                        JSONObject responseJSON = new JSONObject(responseString.substring(responseString.indexOf("{"), responseString.lastIndexOf("}") + 1));//stripping characters around the JSON object (like html)

                        JSONObject dataJson = responseJSON.getJSONObject("data");
                        // Emptied first, so that rates read before a failed response are not
                        // listed again after a retry.
                        mShippingRates.clear();

                        // Both flags are required keys. If either is missing, getBoolean throws
                        // JSONException and the retry snackbar appears.
                        final boolean needsShipping = dataJson.getBoolean("needs_shipping");
                        final boolean showShipping = dataJson.getBoolean("show_shipping");

                        // A missing "rates" key also throws JSONException. The array is looked up
                        // again on each pass.
                        for (int i = 0; i < dataJson.getJSONArray("rates").length(); i++)
                        {
                            // Each element of "rates" is taken as JSON text and mapped into a
                            // ShippingRate. A mapping failure is an IOException, which the catch
                            // below turns into the retry snackbar.
                            mShippingRates.add(mObjectMapper.readValue(dataJson.getJSONArray("rates").getString(i), ShippingRate.class));
                        }
                        Log.d(TAG, "mShippingRates: " + mShippingRates);


                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                // Rates are offered only when both flags are true and at least one
                                // rate was parsed. For example, needs_shipping true with
                                // show_shipping false takes the else branch and goes straight to
                                // payment.
                                if (needsShipping && showShipping && mShippingRates.size() > 0)
                                {

                                    final List<RadioButton> shippingRadioButtons = new ArrayList<>();

                                    for (ShippingRate shippingRate : mShippingRates)
                                    {
                                        // Inflated with a null parent; the group's addView below
                                        // attaches it.
                                        RadioButton shippingRadioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
                                        shippingRadioButton.setTypeface(mAppContainer.getIranSansRegularTypeFace());
                                        shippingRadioButton.setTextColor(getResources().getColor(R.color.gray));
                                        // A cost above zero adds the formatted price in
                                        // parentheses after the label; a zero or negative cost
                                        // shows the label alone.
                                        if (shippingRate.getCost() > 0)
                                            shippingRadioButton.setText(shippingRate.getLabel() + " (" + shippingRate.getFormattedPrice() + ")");
                                        else
                                            shippingRadioButton.setText(shippingRate.getLabel());

                                        // The rate id stored as the tag is what the click handler
                                        // compares against to find the chosen rate.
                                        shippingRadioButton.setTag(shippingRate.getId());
                                        mShippingMethodsRadioGroup.addView(shippingRadioButton);

                                        shippingRadioButtons.add(shippingRadioButton);

                                    }

                                    // Index 0 exists because this branch requires a non-empty
                                    // list. Preselecting it means a button is already checked when
                                    // Next is pressed.
                                    shippingRadioButtons.get(0).setChecked(true);

                                    mProgressBar.setVisibility(View.GONE);
                                    mNextBtn.setEnabled(true);
                                    mShippingMethodsRadioGroup.setVisibility(View.VISIBLE);


                                    // Set inside this callback so the listener captures the radio
                                    // button list built just above.
                                    mNextBtn.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            Log.d(TAG, "SelectedShippingMethod: " + mShippingMethodsRadioGroup.getCheckedRadioButtonId());


                                            // Two-step lookup: first the button whose view id
                                            // equals the group's checked id, then the rate whose
                                            // id equals that button's tag. The result stays null
                                            // if either search finds nothing.
                                            ShippingRate selectedShippingRate = null;
                                            for (RadioButton shippingRadioButton : shippingRadioButtons)
                                            {
                                                if (shippingRadioButton.getId() == mShippingMethodsRadioGroup.getCheckedRadioButtonId())
                                                {
                                                    for (ShippingRate shippingRate : mShippingRates)
                                                    {
                                                        if (shippingRate.getId().equals(shippingRadioButton.getTag()))
                                                        {
                                                            selectedShippingRate = shippingRate;
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }

                                            if (selectedShippingRate != null)
                                                Log.d(TAG, "selectedShippingRate: " + selectedShippingRate);


                                            // The rate is stored even when null, then
                                            // syncShoppingCartWithCache is called so the choice is
                                            // kept for the payment step.
                                            mAppContainer.getShoppingCart().setSelectedShippingRate(selectedShippingRate);
                                            mAppContainer.syncShoppingCartWithCache();


                                            // Unlike the else branch, this activity is not
                                            // finished here, so going back returns to the list.
                                            startActivity(new Intent(mActivity, SelectPaymentMethodActivity.class));

                                        }
                                    });


                                } else
                                {


                                    // Clears any rate chosen earlier so the cart does not carry a
                                    // stale shipping choice into payment, and closes this screen,
                                    // which has nothing to offer when the user comes back.
                                    mAppContainer.getShoppingCart().setSelectedShippingRate(null);
                                    startActivity(new Intent(mActivity, SelectPaymentMethodActivity.class));
                                    finish();
                                }


                            }
                        });


                    } catch (JSONException | StringIndexOutOfBoundsException | IOException e)
                    {

                        // Malformed JSON, missing keys, a body without braces and ShippingRate
                        // mapping failures all end up here.
                        Log.e(TAG, e.getMessage(), e);

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onFail();
                            }
                        });


                    }
                } else
                {

                    // Error status: the body was logged above and no parsing is attempted.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onFail();
                        }
                    });

                }


            }

            // Called from all three failure paths, always on the UI thread.
            private void onFail()
            {

                // LENGTH_INDEFINITE keeps the snackbar up until the action is tapped. The action
                // reruns getShippingMethods, which sets the loading state again.
                Snackbar snackbar = Snackbar.make(findViewById(R.id.root), "خطا در اتصال", Snackbar.LENGTH_INDEFINITE)
                        .setAction("تلاش مجدد", new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                getShippingMethods();
                            }
                        });


                // The snackbar's own text and action views are looked up by their design-library
                // ids and restyled with the app font and colors.
                View sbView = snackbar.getView();

                TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setTypeface(mAppContainer.getIranSansBoldTypeFace());


                TextView actionTextView = (TextView) sbView.findViewById(R.id.snackbar_action);
                actionTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
                actionTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());


                snackbar.show();
            }
        });
    }


    @Override
    protected void onResume()
    {
        // Only the superclass runs here, so rates are not reloaded when the user returns to this
        // screen.
        super.onResume();


    }

}
