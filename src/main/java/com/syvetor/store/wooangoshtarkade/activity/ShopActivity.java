/*
 * Lists a store's products in a paged grid, filtered by an optional category and search query and
 * ordered by a chosen sort. onCreate reads the filters from the launching intent, builds the grid
 * and loads the first page. The scroll listener asks for further pages, and the sort dialog
 * empties the list and starts again from page 0. loadProducts is the one place requests are sent:
 * it sets mDataIsLoading, builds the products URL from the current fields, and its callback
 * appends parsed products to mProducts on the UI thread. Scrolling, the sort button and
 * loadProducts itself all check mDataIsLoading, so a new load starts only after the previous one
 * has cleared the flag.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.EndlessRecyclerViewScrollListener;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.adapter.ProductCardAdapter;
import com.syvetor.store.wooangoshtarkade.model.Product;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.ProductsGridSpacingItemDecoration;
import com.syvetor.store.wooangoshtarkade.utils.ProgressBarHelper;
import com.syvetor.store.wooangoshtarkade.utils.TypeFace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends CustomActivity
{

	public static final String TAG = "ShopActivity";

	/**
	 * Intent extra keys shared by newIntent, which writes them, and onCreate, which reads them
	 * back; both must use the same constants.
	 */
	private static final String EXTRA_CATEGORY_ID = "com.syvetor.category_id";
	private static final String EXTRA_CATEGORY_NAME = "com.syvetor.category_name";
	private static final String EXTRA_CATEGORY_SLUG = "com.syvetor.category_slug";
	private static final String EXTRA_QUERY = "com.syvetor.query";
	private static final String EXTRA_SORT_BY = "com.syvetor.sort_by";
	private static final String EXTRA_SORT_ORDER = "com.syvetor.sort_order";
	public Toolbar toolbar;
	ProductCardAdapter mProductCardAdapter;
	/**
	 * Products shown in the grid, in page order. The list is handed to the adapter in onCreate,
	 * appended to after each page and cleared when the sort changes, each time followed by
	 * notifyDataSetChanged.
	 */
	List<Product> mProducts;
	ProgressBar mLoadingProgressBar;
	View mLoadingProgressBarContainer;
	RecyclerView mRecyclerView;
	View mSortByBtn;
	TextView mSortByText;
	/**
	 * True from the start of loadProducts until its page is applied or it fails; while set,
	 * further page loads and the sort dialog are ignored.
	 */
	boolean mDataIsLoading;
	/**
	 * Sent as the sortby parameter: recent, bestseller or price as set by the dialog, or whatever
	 * the intent carried.
	 */
	String mSortBy;
	String mQuery;
	TextView mTitleTextView;
	/**
	 * Sent as the order parameter, desc or asc; with price, these pick the two price rows of the
	 * dialog.
	 */
	String mSortOrder;
	/**
	 * Sent as category_id, but only when mCategorySlug is non-empty; it defaults to 0 when the
	 * intent lacks it.
	 */
	private int mCategoryId;
	private String mCategoryName;
	private String mCategorySlug;
	private Toolbar mToolbar;

	/**
	 * Builds the launch intent for this screen, storing every argument under its extra key; a null
	 * string is read back as null in onCreate.
	 */
	public static Intent newIntent(Context packageContext, int categoryId, String categoryName, String categorySlug, String query, String sortBy, String
			sortOrder)
	{
		Intent intent = new Intent(packageContext, ShopActivity.class);
		intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
		intent.putExtra(EXTRA_CATEGORY_NAME, categoryName);
		intent.putExtra(EXTRA_CATEGORY_SLUG, categorySlug);
		intent.putExtra(EXTRA_QUERY, query);
		intent.putExtra(EXTRA_SORT_BY, sortBy);
		intent.putExtra(EXTRA_SORT_ORDER, sortOrder);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);


		Intent intent = getIntent();
		mCategoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0);
		mCategoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME);
		mCategorySlug = intent.getStringExtra(EXTRA_CATEGORY_SLUG);
		mQuery = intent.getStringExtra(EXTRA_QUERY);
		mSortBy = intent.getStringExtra(EXTRA_SORT_BY);
		mSortOrder = intent.getStringExtra(EXTRA_SORT_ORDER);
		// A toolbar search arrives as ACTION_SEARCH with its query, and lists newest first.
		if(Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			mQuery = intent.getStringExtra(SearchManager.QUERY);
			mSortBy = "recent";
			mSortOrder = "desc";
		}

		Log.d(TAG, "Category Id: " + mCategoryId);
		Log.d(TAG, "Category Slug: " + mCategorySlug);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mSortByBtn = findViewById(R.id.sortByBtn);
		mSortByText = (TextView) findViewById(R.id.sortByText);


		mProducts = new ArrayList<>();
		mLoadingProgressBarContainer = findViewById(R.id.loading_progress_bar_container);
		mLoadingProgressBar = (ProgressBar) findViewById(R.id.loading_progress_bar);
		ProgressBarHelper.applyMainColorToProgressBar(this, mLoadingProgressBar);

		mTitleTextView = (TextView) findViewById(R.id.titleTextView);


		initToolbar();


		mRecyclerView = (RecyclerView) findViewById(R.id.cardList);
		if(mRecyclerView != null)
		{
			mRecyclerView.setHasFixedSize(true);
			mRecyclerView.addItemDecoration(new ProductsGridSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.pad_3dp)));
		}

		// Five columns by default and two in portrait; the same manager is also handed to the
		// endless scroll listener.
		GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			layoutManager.setSpanCount(2);
		}

		mRecyclerView.setLayoutManager(layoutManager);
		mProductCardAdapter = new ProductCardAdapter(this, this, mProducts);
		mRecyclerView.setAdapter(mProductCardAdapter);
		// The page the listener reports goes straight to loadProducts, which sends page + 1; the
		// request is dropped while a load is running.
		mRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager)
		{
			@Override
			public void onLoadMore(int page, int totalItemsCount)
			{
				if(!mDataIsLoading)
				{
					loadProducts(page);
				}
			}
		});

		// Must run after the intent and search handling above, since the label is read from
		// mSortBy and mSortOrder.
		setSortByText();

		// Page 0 here becomes page=1 in the request URL.
		loadProducts(0);

		mSortByBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog is not offered during a load, so the sort cannot change while a page
				// for the old sort is pending.
				if(!mDataIsLoading)
				{
					AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
					b.setTitle(TypeFace.setTypeFaceOnString("مرتب سازی", mAppContainer.getIranSansRegularTypeFace()));
					final CharSequence[] items = {"جدید ترین", "پر فروش ترین", "گران ترین", "ارزان ترین"};

					// Four rows in the order the click handler below expects: index 0 recent, 1
					// bestseller, 2 price descending, 3 price ascending.
					ListAdapter adapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.select_dialog_singlechoice, android.R.id.text1,
							items)
					{
						@NonNull
						@Override
						public View getView(int position, View convertView, @NonNull ViewGroup parent)
						{
							View view = super.getView(position, convertView, parent);
							// Checks the row that matches the current sort. With short-circuit &&,
							// mSortOrder is only read when sorting by price.
							CheckedTextView textView = (CheckedTextView) view.findViewById(android.R.id.text1);
							textView.setChecked((position == 0 && mSortBy.equals("recent")) || (position == 1 && mSortBy.equals(
									"bestseller")) || (position == 2 && mSortBy.equals("price") && mSortOrder.equals("desc")) || (position == 3 && mSortBy
									.equals("price") && mSortOrder.equals("asc")));
							textView.setTypeface(mAppContainer.getIranSansRegularTypeFace());
							textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
							textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
							return view;
						}
					};

					b.setAdapter(adapter, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							dialogInterface.dismiss();
							// The index matches the items array; any other value leaves the sort
							// unchanged but still reloads.
							switch(i)
							{
								case 0:
									mSortBy = "recent";
									mSortOrder = "desc";
									break;

								case 1:
									mSortBy = "bestseller";
									mSortOrder = "desc";
									break;

								case 2:
									mSortBy = "price";
									mSortOrder = "desc";
									break;

								case 3:
									mSortBy = "price";
									mSortOrder = "asc";
									break;
							}

							setSortByText();

							// Clearing and notifying before loadProducts(0) empties the grid, so
							// the first page of the new sort is not appended after rows of the old
							// one.
							mProducts.clear();
							mProductCardAdapter.notifyDataSetChanged();

							loadProducts(0);
						}
					});

					b.show();
				}
			}
		});

	}

	/**
	 * Sets the label beside the sort button from mSortBy and mSortOrder, which must both be
	 * non-null because a switch on a String dereferences it. A key other than recent, bestseller
	 * or price, or an order other than desc or asc, leaves the label unchanged. recent with asc
	 * has a label of its own that no dialog row produces, as the dialog always pairs recent with
	 * desc; that pairing can only come from the intent.
	 */
	private void setSortByText()
	{
		switch(mSortBy)
		{
			case "recent":
				// index is declared here but is in scope for the whole switch, so the price case
				// reuses it and assigns it on every path before reading it.
				int index = -1;
				switch (mSortOrder)
				{
					case "desc":
						index = 0;
						break;

					case "asc":
						index = 1;
						break;
				}

				switch (index)
				{
					case 0:
						mSortByText.setText("جدید ترین");
						break;

					case 1:
						mSortByText.setText("قدیمی ترین");
						break;
				}
				break;

			case "bestseller":
				mSortByText.setText("پر فروش ترین");
				break;

			case "price":
				switch (mSortOrder)
				{
					case "desc":
						index = 0;
						break;

					case "asc":
						index = 1;
						break;

					default:
						index = -1;
						break;
				}

				switch (index)
				{
					case 0:
						mSortByText.setText("گران ترین");
						break;

					case 1:
						mSortByText.setText("ارزان ترین");
						break;
				}
				break;
		}
	}

	/**
	 * Starts one page request unless one is already running. page counts from zero here and from
	 * one on the server, so loadProducts(2) requests page=3. For example, a search for shoes on
	 * page 0 with recent and desc yields products?page=1&sortby=recent&order=desc&q=shoes on the
	 * base from HttpUrlBuilder.
	 */
	private void loadProducts(int page)
	{
		if(!mDataIsLoading)
		{
			mDataIsLoading = true;
			// Hidden again on the UI thread once a page has been appended.
			mLoadingProgressBarContainer.setVisibility(View.VISIBLE);

			Log.d(TAG, "page: " + (page + 1));

			HttpUrl.Builder productsHttpUrlBuilder =
							HttpUrlBuilder
											.getSyvetorUrlBuilder()
											.addPathSegments("products")
											.addQueryParameter("page", String.valueOf(page +
											1))
											.addQueryParameter("sortby", mSortBy)
											.addQueryParameter("order", mSortOrder);

			// The slug only decides whether to filter; the value sent is the numeric category id.
			if(mCategorySlug != null && mCategorySlug.length() > 0)
			{
				productsHttpUrlBuilder.addQueryParameter("category_id", String.valueOf(mCategoryId));
			}

			if(mQuery != null && mQuery.length() > 0)
			{
				productsHttpUrlBuilder.addQueryParameter("q", mQuery);
			}

			HttpUrl productsUrl = productsHttpUrlBuilder.build();
			Log.d(TAG, "productsUrl: " + productsUrl);

			Request productsRequest = new Request.Builder()
							.url(productsUrl.toString())
							.header("Content-Type", "application/json; charset=utf-8")
							.build();
			mProductCardAdapter.notifyDataSetChanged();
			// enqueue sends the request off the main thread and calls back on an OkHttp worker
			// thread, so UI changes are posted through runOnUiThread.
			mOkHttpClient.newCall(productsRequest)
							.enqueue(new Callback()
							{
								@Override
								public void onFailure(Call call, final IOException e)
								{
									Log.e(TAG, e.getMessage(), e);
									// Cleared before the snackbar is shown, so its retry action or
									// a scroll can start a new load.
									mDataIsLoading = false;

									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											// Stays until dismissed or acted on; its action
											// retries the same page that failed.
											Snackbar snackbar =
															Snackbar.make(findViewById(R.id.root), "خطا در " +
															"اتصال", Snackbar.LENGTH_INDEFINITE)
																			.setAction("تلاش " +
																			"مجدد", new View.OnClickListener()
																			{

																				@Override
																				public void onClick(View v)
																				{
																					loadProducts(page);
																				}

																			});
											// The snackbar's own message and action views are
											// looked up to apply white text, the app's main color
											// and the bold app font.
											View sbView = snackbar.getView();
											TextView messageTextView = (TextView) sbView.findViewById(R.id.snackbar_text);
											messageTextView.setTextColor(Color.WHITE);
											messageTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());

											TextView actionTextView = (TextView) sbView.findViewById(R.id.snackbar_action);
											actionTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.main_color));
											actionTextView.setTypeface(mAppContainer.getIranSansBoldTypeFace());

											snackbar.show();

										}
									});
								}

								@Override
								public void onResponse(Call call, Response response) throws IOException
								{
									// The flag is cleared on the UI thread with the rows added, or by
									// onFailure when the answer does not parse, so a sort change
									// cannot come between them.
									String responseBodyString = response.body().string();
									// The status code is only logged; any response whose body
									// holds a parsable object with a products array is used.
									int code = response.code();
									Log.d(TAG, "Code: " + code + ", Body: " + responseBodyString);

									try
									{
										// Only the text from the first { to the last } is parsed,
										// so x{"products":[]}y becomes {"products":[]}. A body
										// with no { gives a start index of -1, and substring
										// throws StringIndexOutOfBoundsException.
										JSONObject jsonObject =
														new JSONObject(responseBodyString.substring(responseBodyString.indexOf("{"),
														responseBodyString.lastIndexOf("}") + 1));

										JSONArray productsJsonArray = jsonObject.getJSONArray("products");

										Product product;
										List<Product> moreProducts = new ArrayList<>();
										JSONObject productJsonObject;
										// Each element is turned back into text and mapped to a
										// Product; an element that cannot be mapped throws, and
										// the catch below drops the whole page.
										for(int i = 0; i < productsJsonArray.length(); i++)
										{
											productJsonObject = productsJsonArray.getJSONObject(i);
											product = mObjectMapper.readValue(productJsonObject.toString(), Product.class);
											moreProducts.add(product);
										}
										// This page's products are appended after earlier pages, on
										// the UI thread, where the adapter is then notified.
										runOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												mDataIsLoading = false;
												mProducts.addAll(moreProducts);
												mProductCardAdapter.notifyDataSetChanged();
												mLoadingProgressBarContainer.setVisibility(View.GONE);
											}
										});

									} catch(JSONException | StringIndexOutOfBoundsException | IOException e)
									{
										// An answer that does not parse, such as an error page, adds
										// no rows and is shown as a failed request, with its retry.
										onFailure(call, new IOException(e));
									}
								}
							});

			// Runs once for each started load, right after the request is queued and before its
			// answer arrives.
			setupPinnedMessage();
		}
	}

	/**
	 * Hides the default title and shows the category name in mTitleTextView instead, so that view
	 * must already be found, as onCreate does before calling this.
	 */
	protected void initToolbar()
	{
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		final ActionBar actionBar = getSupportActionBar();

		if(actionBar != null)
		{
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_forward_white_24dp);
			actionBar.setDisplayHomeAsUpEnabled(true);

			// A search launched without a category name sets null here, which shows as empty text.
			mTitleTextView.setText(mCategoryName);
		}
	}

	public int getActiveDrawerPosition()
	{
		return -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_shop, menu);
		// The menu is kept in mMenu, then the cart icon is refreshed; onResume repeats that
		// refresh whenever the screen returns.
		mMenu = menu;
		updateToolbarCartIcon();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch(item.getItemId())
		{
			// The cart item opens CartActivity and consumes the event; every other item goes to
			// the superclass.
			case R.id.shopping_cart:
				Intent intent = new Intent(ShopActivity.this, CartActivity.class);
				startActivity(intent);
				return true;


			default:
				return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onResume()
	{
		super.onResume();
		updateToolbarCartIcon();
	}
}
