/*
 * Lets the user pick one option for each product attribute, and returns the matching variation to
 * the calling screen as result extras. onCreate fetches the variation data over HTTP and
 * URL-decodes its slugs and names. It then posts resetForm to the UI thread, which builds one
 * option list and one spinner adapter per attribute; each list starts with a placeholder whose
 * slug is null. A RecyclerView shows one spinner row per attribute. Each row's
 * OptionsSpinnerItemSelectedListener stores the choice in mSelectedOptions and then either looks
 * up a full match with findMatchedVariation or narrows the lists of the unchosen attributes.
 * mAddToCartProductAttributes and mAttributeOptionsSpinnerAdapters stay index-aligned with the
 * attribute order of the fetched data.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.AddToCartProductAttribute;
import com.syvetor.store.wooangoshtarkade.model.AddToCartProductAttributeOption;
import com.syvetor.store.wooangoshtarkade.model.AddToCartProductVariation;
import com.syvetor.store.wooangoshtarkade.model.AddToCartProductVariationsData;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.RetrySnackbar;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class SelectVariationActivity extends CustomActivity {

    private static final String TAG = SelectVariationActivity.class.getSimpleName();
    /**
     * Unwrapped from the intent extra. Its id goes into the request path and its title heads the
     * screen.
     */
    Product mProduct;
    /**
     * Per-attribute copies whose option lists the spinners show. Entry i belongs to RecyclerView
     * row i and to mAttributeOptionsSpinnerAdapters entry i, so the listener can map a spinner
     * position back to an option.
     */
    List<AddToCartProductAttribute> mAddToCartProductAttributes;
    RecyclerView mAttributeSpinnersRecyclerView;
    AttributeSpinnersAdapter mAttributeSpinnersAdapter;
    List<AttributeOptionsSpinnerAdapter> mAttributeOptionsSpinnerAdapters;
    Button mAddToCartBtn;
    /**
     * Null until the response is parsed. It is set on the OkHttp thread before resetForm is
     * posted, and every later reader depends on it being present.
     */
    AddToCartProductVariationsData mAddToCartProductVariationsData;
    /**
     * Keyed by decoded attribute slug. A value whose slug is null is the placeholder and means
     * "not chosen yet"; resetForm puts one placeholder entry per attribute.
     */
    Map<String, AddToCartProductAttributeOption> mSelectedOptions;
    /**
     * Configured in onCreate with no fraction digits and English grouping, so a price of 125000
     * shows as "125,000" and 1234.6 rounds to "1,235".
     */
    NumberFormat mNumberFormat;
    /**
     * Assigned only when every attribute has a choice. The button click does nothing while this is
     * null.
     */
    AddToCartProductVariation mSelectedProductVariation;
    TextView mProductPriceTextView;
    TextView mProductOutOfStockTextView;
    TextView mProductRegularPriceTextView;
    /**
     * Becomes true once any real option has been picked. It is cleared by resetForm, so the
     * placeholder selections that spinners report when they are first bound do not start another
     * reset.
     */
    boolean mFormCanReset = false;

    /**
     * The product is wrapped with Parceler under the key "product", which onCreate unwraps.
     */
    public static Intent newInstance(final Context context, final Product product) {
        Intent intent = new Intent(context, SelectVariationActivity.class);
        intent.putExtra("product", Parcels.wrap(product));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_variation);
        mNumberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        mNumberFormat.setMaximumFractionDigits(0);

        // The product must be present in the intent, since its title and id are used without a
        // null check.
        mProduct = Parcels.unwrap(getIntent().getParcelableExtra("product"));
        mAddToCartProductAttributes = new ArrayList<>();
        mAttributeSpinnersAdapter = new AttributeSpinnersAdapter();
        mAttributeOptionsSpinnerAdapters = new ArrayList<>();

        // The form stays hidden behind the progress bar until resetForm has built the spinner
        // data.
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        findViewById(R.id.content_frame).setVisibility(View.GONE);

        Log.d(TAG, "Product: " + mProduct);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text_view);
        if (titleTextView != null) {
            // The title is the product title followed by a fixed label.
            titleTextView.setText(mProduct.getTitle() + ": " + "انتخاب تنوع");
        }

        mAddToCartBtn = (Button) findViewById(R.id.add_to_cart_btn);
        mAttributeSpinnersRecyclerView = (RecyclerView) findViewById(R.id.attribute_spinners_recycler_view);
        mProductOutOfStockTextView = (TextView) findViewById(R.id.product_out_of_stock);
        mProductOutOfStockTextView.setVisibility(View.GONE);
        mProductRegularPriceTextView = (TextView) findViewById(R.id.product_regular_price);
        mProductRegularPriceTextView.setVisibility(View.GONE);
        // The regular price is drawn struck through, because it only appears next to a different
        // display price.
        mProductRegularPriceTextView.setPaintFlags(mProductRegularPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mProductPriceTextView = (TextView) findViewById(R.id.product_price);
        // All three price/stock views start hidden. Only the listener shows them, and only once
        // every attribute is chosen.
        mProductPriceTextView.setVisibility(View.GONE);

        mSelectedOptions = new HashMap<>();

        LinearLayoutManager attributeSpinnersLayoutManager = new LinearLayoutManager(this);
        mAttributeSpinnersRecyclerView.setLayoutManager(attributeSpinnersLayoutManager);
        mAttributeSpinnersRecyclerView.setAdapter(mAttributeSpinnersAdapter);

        // The request path is "get_product_variation/" followed by the product id, on the shared
        // base URL builder.
        HttpUrl url = HttpUrlBuilder.getSyvetorUrlBuilder()
                .addPathSegments("get_product_variation/" + mProduct.getId())
                .build();

        Request request = new Request.Builder().url(url).build();
        // Callbacks run on an OkHttp thread, so view work is posted back to the UI thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {

            // Can be called from the OkHttp thread. The form stays behind the progress bar, and
            // the snackbar's retry sends the same request again with this callback.
            private void onFail(final Call call) {
                final Callback callback = this;
                RetrySnackbar.show(mActivity, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        call.clone().enqueue(callback);
                    }
                });
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, e.getMessage(), e);
                onFail(call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string before the status is checked; it cannot be
                // read a second time.
                final String body = response.body().string();
                if (response.isSuccessful()) {
                    try {
                        final JSONObject bodyJson = new JSONObject(body);
                        // A missing or false "success" flag counts as a failure. "data" is read
                        // with getString and mapped into the variations model.
                        if (bodyJson.optBoolean("success")) {
                            mAddToCartProductVariationsData = mObjectMapper.readValue(bodyJson.getString("data"), AddToCartProductVariationsData.class);
                            for (AddToCartProductAttribute attribute : mAddToCartProductVariationsData.getAttributes()) {
                                // Attribute slugs and names arrive URL-encoded and are decoded in
                                // place, for example "size%20x" becomes "size x". This lets the
                                // slugs compare equal to the decoded variation keys below.
                                attribute.setSlug(URLDecoder.decode(attribute.getSlug(), "UTF-8"));
                                attribute.setName(URLDecoder.decode(attribute.getName(), "UTF-8"));
                                for (AddToCartProductAttributeOption option : attribute.getOptions()) {
                                    option.setSlug(URLDecoder.decode(option.getSlug(), "UTF-8"));
                                    option.setName(URLDecoder.decode(option.getName(), "UTF-8"));
                                }
                            }
                            // Each variation's map is keyed "attribute_" plus a slug. Keys and
                            // values are decoded into a new map so that lookups built from decoded
                            // attribute slugs find them. An empty value means the variation
                            // accepts any option of that attribute.
                            for (AddToCartProductVariation variation : mAddToCartProductVariationsData.getVariations()) {
                                Map<String, String> attributes = new HashMap<>();
                                for (String key : variation.getAttributes().keySet()) {
                                    attributes.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(variation.getAttributes().get(key), "UTF-8"));
                                }
                                variation.setAttributes(attributes);
                            }
                            // resetForm changes views, so it runs on the UI thread. This also
                            // means resetForm always sees fully decoded data.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    resetForm();
                                }
                            });
                            Log.d(TAG, "mAddToCartProductVariationsData: " + mAddToCartProductVariationsData);
                        } else {
                            onFail(call);
                        }

                    } catch (JSONException | IOException e) {
                        // A body that does not parse or map fails like an error status.
                        Log.e(TAG, e.getMessage(), e);
                        onFail(call);
                    }
                } else {
                    onFail(call);
                }
            }
        });
        // Disabled until the listener finds a full, in-stock match.
        mAddToCartBtn.setEnabled(false);
        mAddToCartBtn.setTypeface(mAppContainer.getIranSansBoldTypeFace());
        mAddToCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedProductVariation != null) {
                    Intent intent = new Intent();

                    // Builds one fragment per chosen attribute, e.g. "<strong>Color:</strong>:
                    // Red". The fragments are joined with ", " in HashMap key order, so the order
                    // is not tied to the attribute order.
                    List<String> parts = new ArrayList<>();
                    for (String key : mSelectedOptions.keySet()) {
                        for (final AddToCartProductAttribute addToCartProductAttribute : mAddToCartProductVariationsData.getAttributes()) {
                            if (addToCartProductAttribute.getSlug().equals(key)) {
                                String title = "<strong>" + addToCartProductAttribute.getName() + ":</strong>: " + mSelectedOptions.get(key).getName();
                                parts.add(title);
                                break;
                            }
                        }
                    }
                    // The caller receives the chosen options, the variation and the joined text
                    // under these three keys.
                    intent.putExtra("selected_attributes", Parcels.wrap(mSelectedOptions));
                    intent.putExtra("selected_variation", Parcels.wrap(mSelectedProductVariation));
                    intent.putExtra("selected_attributes_text", TextUtils.join(", ", parts));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    /**
     * Scans variations in list order and returns the first one that is purchasable, in stock,
     * visible and active, and whose value for every selected attribute equals the chosen option's
     * slug or is empty. An attribute the variation lacks rejects it. For example, with the
     * selection {color: red, size: m}, a variation with {attribute_color: "red", attribute_size:
     * ""} matches, while one with attribute_color "blue" does not. If nothing matches, or the list
     * is empty, it returns null. An empty selection returns the first eligible variation.
     */
    public AddToCartProductVariation findMatchedVariation(Map<String, AddToCartProductAttributeOption> selectedOptions) {
        for (final AddToCartProductVariation addToCartProductVariation : mAddToCartProductVariationsData.getVariations()) {
            Log.d(TAG, "addToCartProductVariation.getAttributes(): " + addToCartProductVariation.getAttributes());
            if (addToCartProductVariation.isPurchasable() &&
                    addToCartProductVariation.isInStock() &&
                    addToCartProductVariation.isVariationIsVisible() &&
                    addToCartProductVariation.isVariationIsActive()
                    ) {
                boolean variationFound = true;

                for (final String attributeSlug : selectedOptions.keySet()) {
                    if (addToCartProductVariation.getAttributes().containsKey("attribute_" + attributeSlug)) {
                        final String selectedOptionSlug = selectedOptions.get(attributeSlug).getSlug();
                        final String productVariationAttributeSlug = addToCartProductVariation.getAttributes().get("attribute_" + attributeSlug);
                        if (productVariationAttributeSlug.equals(selectedOptionSlug) || productVariationAttributeSlug.isEmpty()) {
                            // OK
                        } else {
                            variationFound = false;
                            break;
                        }
                    } else {
                        variationFound = false;
                        break;
                    }
                }


                if (variationFound) {
                    Log.d(TAG, "addToCartProductVariation: " + addToCartProductVariation);
                    return addToCartProductVariation;
                }
            }
        }
        return null;
    }

    /**
     * Must run on the UI thread after the data has loaded. For each attribute, it keeps an option
     * only if some eligible variation has that attribute either empty or equal to the option's
     * slug. So an attribute that no eligible variation carries ends up with only the placeholder.
     * Every selection goes back to its placeholder.
     */
    public void resetForm() {

        Log.d(TAG, "resetForm");
        mFormCanReset = false;
        // Both lists are cleared and rebuilt in the same loop, so their indices stay aligned with
        // the attribute order.
        mAttributeOptionsSpinnerAdapters.clear();
        mAddToCartProductAttributes.clear();

        for (AddToCartProductAttribute attribute : mAddToCartProductVariationsData.getAttributes()) {
            AddToCartProductAttribute addToCartProductAttribute = new AddToCartProductAttribute();
            addToCartProductAttribute.setSlug(attribute.getSlug());
            addToCartProductAttribute.setName(attribute.getName());
            List<AddToCartProductAttributeOption> options = new ArrayList<>();
            // The null slug is the marker that the listener and findMatchedVariation's callers
            // check to tell "nothing chosen" from a real option.
            AddToCartProductAttributeOption emptyOption = new AddToCartProductAttributeOption();
            emptyOption.setSlug(null);
            emptyOption.setName("-- انتخاب کنید --");
            options.add(emptyOption);
            for (AddToCartProductAttributeOption attributeOption : attribute.getOptions()) {
                boolean optionFound = false;
                for (final AddToCartProductVariation addToCartProductVariation : mAddToCartProductVariationsData.getVariations()) {
                    if (addToCartProductVariation.isPurchasable() &&
                            addToCartProductVariation.isInStock() &&
                            addToCartProductVariation.isVariationIsVisible() &&
                            addToCartProductVariation.isVariationIsActive()
                            ) {
                        if (addToCartProductVariation.getAttributes().containsKey("attribute_" + attribute.getSlug())) {
                            if (addToCartProductVariation.getAttributes().get("attribute_" + attribute.getSlug()).isEmpty() ||
                                    addToCartProductVariation.getAttributes().get("attribute_" + attribute.getSlug()).equals(attributeOption.getSlug())) {
                                optionFound = true;
                                break;
                            }
                        }
                    }
                }

                if (optionFound) {
                    AddToCartProductAttributeOption option = new AddToCartProductAttributeOption();
                    option.setName(attributeOption.getName());
                    option.setSlug(attributeOption.getSlug());
                    options.add(option);
                }
            }

            addToCartProductAttribute.setOptions(options);
            mAttributeOptionsSpinnerAdapters.add(new AttributeOptionsSpinnerAdapter(options));
            // This overwrites any earlier choice for the same slug. The keys therefore stay one
            // per attribute across repeated resets.
            mSelectedOptions.put(attribute.getSlug(), emptyOption);
            mAddToCartProductAttributes.add(addToCartProductAttribute);
        }

        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.content_frame).setVisibility(View.VISIBLE);

        // Rebinding every row gives each spinner its newly created adapter and updates each row
        // listener's index.
        mAttributeSpinnersAdapter.notifyDataSetChanged();
    }

    /**
     * Each ViewHolder gets one listener. mPosition is the row index set in bindView, and it
     * changes when the RecyclerView rebinds the holder to another row.
     */
    public class OptionsSpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

        private int mPosition;

        public void updatePosition(int position) {
            mPosition = position;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the option list of this row's attribute, where 0 is the
            // placeholder. That list is the same one the row's adapter shows.
            Log.d(TAG, "onItemSelected: " + mAddToCartProductAttributes.get(mPosition).getOptions().get(position).getSlug());
            mSelectedOptions.put(mAddToCartProductAttributes.get(mPosition).getSlug(), mAddToCartProductAttributes.get(mPosition).getOptions().get(position));

            // allAttributesChosen means no placeholder is left. someAttributesChosen means at
            // least one real option is set; the second loop also marks the form as resettable.
            boolean allAttributesChosen = true;
            boolean someAttributesChosen = false;
            for (AddToCartProductAttributeOption opt : mSelectedOptions.values()) {
                if (opt.getSlug() == null) {
                    allAttributesChosen = false;
                    break;
                }
            }

            for (AddToCartProductAttributeOption opt : mSelectedOptions.values()) {
                if (opt.getSlug() != null) {
                    someAttributesChosen = true;
                    mFormCanReset = true;
                    break;
                }
            }


            if (allAttributesChosen) {
                mFormCanReset = true;
                // A full selection either shows the price of the first matching variation or shows
                // the no-match message.
                mSelectedProductVariation = findMatchedVariation(mSelectedOptions);
                if (mSelectedProductVariation != null) {
                    if (mSelectedProductVariation.isInStock() && mSelectedProductVariation.isPurchasable()) {
                        mAddToCartBtn.setEnabled(true);
                        mProductOutOfStockTextView.setVisibility(View.GONE);
                        mProductRegularPriceTextView.setVisibility(View.GONE);
                        mProductPriceTextView.setVisibility(View.VISIBLE);
                        mProductPriceTextView.setText(mNumberFormat.format(mSelectedProductVariation.getDisplayPrice()) + " " + AppContainer.sCurrency);
                        // When the display and regular prices differ, e.g. 90000 against 100000,
                        // both are shown and the regular price is struck through. Otherwise only
                        // the display price appears.
                        if (mSelectedProductVariation.getDisplayPrice() != mSelectedProductVariation.getDisplayRegularPrice()) {
                            mProductRegularPriceTextView.setVisibility(View.VISIBLE);
                            mProductRegularPriceTextView.setText(mNumberFormat.format(mSelectedProductVariation.getDisplayRegularPrice()) + " " + AppContainer.sCurrency);
                        } else {
                            mProductRegularPriceTextView.setVisibility(View.GONE);
                        }
                    } else {
                        mAddToCartBtn.setEnabled(false);
                        mProductOutOfStockTextView.setVisibility(View.VISIBLE);
                        mProductOutOfStockTextView.setText("نا موجود");
                        mProductRegularPriceTextView.setVisibility(View.GONE);
                        mProductPriceTextView.setVisibility(View.GONE);
                    }
                } else {
                    // No eligible variation fits this combination, so the button stays disabled
                    // and a message replaces the price.
                    mProductRegularPriceTextView.setVisibility(View.GONE);
                    mProductPriceTextView.setVisibility(View.GONE);
                    mProductOutOfStockTextView.setVisibility(View.VISIBLE);
                    mProductOutOfStockTextView.setText("محصولی مطابق با انتخاب های شما یافت نشد");
                    mAddToCartBtn.setEnabled(false);
                }
            } else {
                // A partial selection hides all price and stock views until every attribute is
                // chosen.
                mAddToCartBtn.setEnabled(false);
                mProductOutOfStockTextView.setVisibility(View.GONE);
                mProductRegularPriceTextView.setVisibility(View.GONE);
                mProductPriceTextView.setVisibility(View.GONE);

                // Narrowing step. For each attribute still on its placeholder, rebuild its list
                // from the eligible variations that fit the chosen attributes, using the same rule
                // as findMatchedVariation. For example, with color=red chosen and variations
                // (red,S), (red,M) and (blue,L), the size spinner offers the placeholder, S and M.
                if (someAttributesChosen) {
                    for (String attributeSlug : mSelectedOptions.keySet()) {
                        if (mSelectedOptions.get(attributeSlug).getSlug() == null) {
                            // The chosen subset is rebuilt for each unchosen attribute; its
                            // contents are the same on every pass.
                            Map<String, AddToCartProductAttributeOption> selectedOptions = new HashMap<>();
                            for (String slug : mSelectedOptions.keySet()) {
                                if (mSelectedOptions.get(slug).getSlug() != null) {
                                    selectedOptions.put(slug, mSelectedOptions.get(slug));
                                }
                            }
                            Log.d(TAG, "SpinnerNeedUpdate: " + attributeSlug + " " + selectedOptions);

                            List<AddToCartProductAttributeOption> options = new ArrayList<>();
                            AddToCartProductAttributeOption emptyOption = new AddToCartProductAttributeOption();
                            emptyOption.setSlug(null);
                            emptyOption.setName("-- انتخاب کنید --");
                            options.add(emptyOption);

                            for (final AddToCartProductVariation addToCartProductVariation : mAddToCartProductVariationsData.getVariations()) {
                                if (addToCartProductVariation.isPurchasable() &&
                                        addToCartProductVariation.isInStock() &&
                                        addToCartProductVariation.isVariationIsVisible() &&
                                        addToCartProductVariation.isVariationIsActive()
                                        ) {

                                    boolean variationFound = true;

                                    for (final String _slug : selectedOptions.keySet()) {
                                        if (addToCartProductVariation.getAttributes().containsKey("attribute_" + _slug)) {
                                            final String selectedOptionSlug = selectedOptions.get(_slug).getSlug();
                                            final String productVariationAttributeSlug = addToCartProductVariation.getAttributes().get("attribute_" + _slug);
                                            if (productVariationAttributeSlug.equals(selectedOptionSlug) || productVariationAttributeSlug.isEmpty()) {
                                                // OK
                                            } else {
                                                variationFound = false;
                                                break;
                                            }
                                        } else {
                                            variationFound = false;
                                            break;
                                        }
                                    }


                                    if (variationFound) {
                                        Log.d(TAG, "addToCartProductVariation: " + addToCartProductVariation);
                                        // Add options of the attribute whose slug equals attributeSlug
                                        if (addToCartProductVariation.getAttributes().containsKey("attribute_" + attributeSlug)) {
                                            for (final AddToCartProductAttribute addToCartProductAttribute : mAddToCartProductVariationsData.getAttributes()) {
                                                if (addToCartProductAttribute.getSlug().equals(attributeSlug)) {
                                                    if (addToCartProductVariation.getAttributes().get("attribute_" + attributeSlug).isEmpty()) {
                                                        Log.d(TAG, "addToCartProductVariation.getAttributes()isEmpty()");

                                                        // An option that another variation has already added is not added twice.
                                                        for (AddToCartProductAttributeOption addToCartProductAttributeOption : addToCartProductAttribute.getOptions()) {
                                                            if (!options.contains(addToCartProductAttributeOption)) {
                                                                options.add(addToCartProductAttributeOption);
                                                            }
                                                        }
                                                        break;

                                                    } else {
                                                        Log.d(TAG, "addToCartProductVariation.getAttributes()isNotEmpty()");
                                                        // A fixed value adds only the attribute option whose
                                                        // slug equals that value.
                                                        for (AddToCartProductAttributeOption addToCartProductAttributeOption : addToCartProductAttribute.getOptions()) {
                                                            if (addToCartProductAttributeOption.getSlug().equals(addToCartProductVariation.getAttributes().get("attribute_" + attributeSlug))) {
                                                                if (!options.contains(addToCartProductAttributeOption)) {
                                                                    options.add(addToCartProductAttributeOption);
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            Log.d(TAG, "options: " + options);
                            // The new list is set on both the attribute copy and its adapter at
                            // the same index. This way later onItemSelected calls read positions
                            // from the list the spinner actually shows.
                            for (int i = 0; i < mAddToCartProductAttributes.size(); i++) {
                                if (mAddToCartProductAttributes.get(i).getSlug().equals(attributeSlug)) {
                                    mAddToCartProductAttributes.get(i).setOptions(options);
                                    mAttributeOptionsSpinnerAdapters.get(i).setOptions(options);
                                    mAttributeOptionsSpinnerAdapters.get(i).notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }

                } else {
                    // Every spinner is back on its placeholder. If a real choice had been made
                    // before, resetForm restores the full option lists.
                    if (mFormCanReset) {
                        resetForm();
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Shows option names for one attribute. It holds the same list object as the matching
     * mAddToCartProductAttributes entry, so spinner positions and option indices agree.
     */
    public class AttributeOptionsSpinnerAdapter extends BaseAdapter {
        List<AddToCartProductAttributeOption> mOptions;

        public AttributeOptionsSpinnerAdapter(List<AddToCartProductAttributeOption> options) {
            mOptions = options;
        }

        public void setOptions(List<AddToCartProductAttributeOption> options) {
            mOptions = options;
        }

        @Override
        public int getCount() {
            return mOptions.size();
        }

        @Override
        public AddToCartProductAttributeOption getItem(int position) {
            return mOptions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (convertView == null || !row.getTag().toString().equals("DROPDOWN")) {
                row = inflater.inflate(R.layout.attribute_options_spinner_item, parent, false);
                row.setTag("DROPDOWN");
            }
            TextView tv = (TextView) row.findViewById(android.R.id.text1);
            tv.setText(getTitle(position));
            return row;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same reuse rule as the drop-down rows, using the closed-spinner layout and its tag.
            if (convertView == null || !row.getTag().toString().equals("NON_DROPDOWN")) {
                row = inflater.inflate(R.layout.attribute_options_spinner, parent, false);
                row.setTag("NON_DROPDOWN");
            }
            TextView tv = (TextView) row.findViewById(android.R.id.text1);
            tv.setText(getTitle(position));
            return row;
        }

        private String getTitle(int position) {
            return mOptions.get(position).getName();
        }
    }

    /**
     * One row per attribute, each with a title and a spinner. The row count follows
     * mAddToCartProductAttributes, which resetForm refills before notifying.
     */
    public class AttributeSpinnersAdapter extends RecyclerView.Adapter<AttributeSpinnersAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {

            Spinner mSpinner;
            TextView mTitle;
            OptionsSpinnerItemSelectedListener mOptionsSpinnerItemSelectedListener;

            public ViewHolder(View v, OptionsSpinnerItemSelectedListener optionsSpinnerItemSelectedListener) {
                super(v);
                mTitle = (TextView) v.findViewById(R.id.title);
                mSpinner = (Spinner) v.findViewById(R.id.spinner);
                mOptionsSpinnerItemSelectedListener = optionsSpinnerItemSelectedListener;
                mSpinner.setOnItemSelectedListener(mOptionsSpinnerItemSelectedListener);
            }

            /**
             * Sets the row's adapter and then points the listener at this row, so selections
             * resolve against this attribute.
             */
            public void bindView(int position) {
                mTitle.setText(mAddToCartProductAttributes.get(position).getName());
                mSpinner.setAdapter(mAttributeOptionsSpinnerAdapters.get(position));
                mOptionsSpinnerItemSelectedListener.updatePosition(position);
            }
        }

        @Override
        public int getItemCount() {
            return mAddToCartProductAttributes.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder vh, int i) {
            vh.bindView(i);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.variation_select_attribute_spinner, viewGroup, false);
            // Each holder gets its own listener so that every row can keep its own index.
            return new ViewHolder(v, new OptionsSpinnerItemSelectedListener());
        }
    }
}
