/*
 * Lists a product's reviews and lets the user post a new comment from a dialog. newIntent carries
 * the product id and title, and onCreate sets up the toolbar and list and then fetches the reviews
 * once. The toolbar's add-comment control opens openAddCommentDialog, which checks the inputs and
 * passes them to postComment. postComment sends a form to the post_comment endpoint. On success,
 * commentPosted closes the dialog and the returned comment goes to the top of the list. On
 * failure, commentPostError restores the form. mProductReviews is the list the adapter shows, and
 * it is changed only inside runOnUiThread blocks.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.adapter.ProductReviewsAdapter;
import com.syvetor.store.wooangoshtarkade.model.ProductReview;
import com.syvetor.store.wooangoshtarkade.utils.HttpUrlBuilder;
import com.syvetor.store.wooangoshtarkade.utils.RetrySnackbar;
import com.github.florent37.viewanimator.ViewAnimator;
import com.rey.material.widget.ProgressView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductReviewsActivity extends BaseActivity {

    /**
     * These are the extra keys that newIntent writes and onCreate reads.
     */
    public static final String EXTRA_PRODUCT_ID = "com.apphcar.product_id";
    public static final String EXTRA_PRODUCT_TITLE = "com.syvetor.product_title";

    public static final String TAG = "ReviewsActivity";

    int mProductId;
    String mProductTitle;
    RecyclerView mReviewsRecyclerView;
    ProductReviewsAdapter mProductReviewsAdapter;
    ArrayList<ProductReview> mProductReviews;
    public Toolbar mToolbar;

    /**
     * Callers use this to open the screen, so the keys stay consistent with onCreate.
     */
    public static Intent newIntent(Context context, int productId, String productTitle) {
        Intent intent = new Intent(context, ProductReviewsActivity.class);
        intent.putExtra(EXTRA_PRODUCT_ID, productId);
        intent.putExtra(EXTRA_PRODUCT_TITLE, productTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_reviews);

        mProductReviews = new ArrayList<>();
        mProductReviewsAdapter = new ProductReviewsAdapter(mProductReviews);

        Intent intent = getIntent();
        // A missing id gives 0, so the reviews request would go to products/0/reviews.
        mProductId = intent.getIntExtra(EXTRA_PRODUCT_ID, 0);
        mProductTitle = intent.getStringExtra(EXTRA_PRODUCT_TITLE);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(mProductTitle);
        mToolbar.findViewById(R.id.addComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddCommentDialog();
            }
        });

        ((TextView)mToolbar.findViewById(R.id.toolbar_title)).setText(mProductTitle);
        ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setTypeface(mAppContainer.getIranSansRegularTypeFace());
        ((TextView) mToolbar.findViewById(R.id.addComment)).setTypeface(mAppContainer.getIranSansRegularTypeFace());
        mToolbar.findViewById(R.id.addComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddCommentDialog();
            }
        });

        // The toolbar becomes the action bar, so its close indicator arrives as android.R.id.home
        // in onOptionsItemSelected.
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mReviewsRecyclerView = (RecyclerView) findViewById(R.id.reviews_recycler_view);
        mReviewsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setSmoothScrollbarEnabled(true);
        mReviewsRecyclerView.setLayoutManager(layoutManager);

        mReviewsRecyclerView.setAdapter(mProductReviewsAdapter);


        // For product 42 the path is products/42/reviews, added to the base URL from
        // HttpUrlBuilder.
        HttpUrl requestUrl = HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegments("products/"+mProductId+"/reviews").build();
        Request request = new Request.Builder().url(requestUrl.toString())
                .header("Content-Type", "application/json; charset=utf-8").build();
        // A failed request leaves the list empty and shows the retry snackbar, which sends the
        // same request again.
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback()
        {
            @Override
            public void onFailure(final Call call, IOException e)
            {
                Log.e(TAG, e.toString(), e);
                // The callback keeps a reference to itself so that retry can enqueue a clone of
                // the call with the same handler. An OkHttp Call can run only once, so it is
                // cloned.
                final okhttp3.Callback callback = this;
                RetrySnackbar.show(mActivity, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        call.clone().enqueue(callback);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Parsing runs on OkHttp's background thread. The reviews go into mProductReviews
                // with the adapter update, through runOnUiThread.
                String body = response.body().string();
                try
                {
                    // The same brace trimming as elsewhere is used. A body without braces throws
                    // StringIndexOutOfBoundsException, which goes to the retry path.
                    JSONObject jsonObject = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                    JSONArray productReviewsJsonArray = jsonObject.getJSONArray("product_reviews");
                    final ArrayList<ProductReview> productReviews = new ArrayList<>();

                    for (int i = 0; i < productReviewsJsonArray.length(); i++)
                    {
                        JSONObject productReviewJsonObject = productReviewsJsonArray.getJSONObject(i);
                        // An IOException from mapping is caught below too, and no review is listed.
                        ProductReview productReview = mObjectMapper.readValue(productReviewJsonObject.toString(), ProductReview.class);
                        productReviews.add(productReview);
                    }

                    // Fetched reviews are added after any already in the list.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mProductReviews.addAll(productReviews);
                            mProductReviewsAdapter.setProductReviews(mProductReviews);
                            mProductReviewsAdapter.notifyDataSetChanged();
                        }
                    });

                    Log.d(TAG, productReviews.toString());
                }
                catch (JSONException | StringIndexOutOfBoundsException | IOException e)
                {
                    // Parse and mapping errors are wrapped and sent through onFailure, so they
                    // show the same retry snackbar as a network error.
                    onFailure(call, new IOException(e));
                }
            }
        });

    }

    private void openAddCommentDialog()
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final View convertView = getLayoutInflater().inflate(R.layout.dialog_new_comment, null);
        alertDialog.setView(convertView);

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setBackgroundColor(getResources().getColor(R.color.main_color));
        title.setTypeface(mAppContainer.getIranSansBoldTypeFace());

        //Set type faces
        ((TextInputLayout) convertView.findViewById(R.id.nameInputLayout)).setTypeface(mAppContainer.getIranSansRegularTypeFace());
        ((TextInputLayout) convertView.findViewById(R.id.emailInputLayout)).setTypeface(mAppContainer.getIranSansRegularTypeFace());
        ((EditText) convertView.findViewById(R.id.commentText)).setTypeface(mAppContainer.getIranSansRegularTypeFace());
        ((EditText) convertView.findViewById(R.id.author)).setTypeface(mAppContainer.getIranSansRegularTypeFace());
        ((AppCompatButton) convertView.findViewById(R.id.addComment)).setTypeface(mAppContainer.getIranSansRegularTypeFace());

        // A logged-in user sees no name or email fields, because postComment identifies that user
        // by customer id instead.
        if (mAppContainer.getUserSession().userIsLoggedIn()) {
            convertView.findViewById(R.id.email).setVisibility(View.GONE);
            convertView.findViewById(R.id.author).setVisibility(View.GONE);
            convertView.findViewById(R.id.commentText).requestFocus();
        } else {
            convertView.findViewById(R.id.email).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.author).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.author).requestFocus();
        }
        // The dialog is kept in the field so the submit handler can pass it to postComment, and
        // commentPosted can dismiss it.
        dialog = alertDialog.create();
        dialog.show();
        convertView.findViewById(R.id.addComment).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This empty listener makes the overlay take taps while the post is in progress.
                // commentPostError, or refused input below, makes the overlay unclickable again.
                convertView.findViewById(R.id.overLay).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                    }
                });
                boolean allInputsValid = false;
                // A logged-in user needs only a non-empty comment. Otherwise a non-empty comment
                // and a non-empty author name are required.
                if (mAppContainer.getUserSession().userIsLoggedIn() && ((EditText) convertView.findViewById(R.id.commentText)).getText().length() > 0)
                {
                    allInputsValid = true;
                }
                else if (((EditText) convertView.findViewById(R.id.commentText)).getText().length() > 0 && (!mAppContainer.getUserSession().userIsLoggedIn() || ((EditText) convertView.findViewById(R.id.email)).getText().length() > 5) && ((EditText) convertView.findViewById(R.id.author)).getText().length() > 0)
                {
                    allInputsValid = true;
                }
                if (allInputsValid)
                {
                    // The overlay is brought above the form and faded in, and the spinner is
                    // started on top of it, while the post is in flight.
                    convertView.findViewById(R.id.overLay).bringToFront();
                    ViewAnimator.animate(convertView.findViewById(R.id.overLay))
                            .alpha(0, 1)
                            .duration(800)
                            .start();
                    ((ProgressView) convertView.findViewById(R.id.progressBar)).start();
                    convertView.findViewById(R.id.progressBar).bringToFront();
                    // A logged-in user sends the customer id with null name and email. A guest
                    // sends a name and email with a null id. Text fields are trimmed first.
                    if (mAppContainer.getUserSession().userIsLoggedIn())
                        ProductReviewsActivity.this.postComment(((EditText) convertView.findViewById(R.id.commentText)).getText().toString().trim(), null, null, mAppContainer.getCustomer().getId(), (ProgressView) convertView.findViewById(R.id.progressBar), convertView.findViewById(R.id.overLay), ProductReviewsActivity.this.dialog);
                    else
                        ProductReviewsActivity.this.postComment(((EditText) convertView.findViewById(R.id.commentText)).getText().toString().trim(), ((EditText) convertView.findViewById(R.id.author)).getText().toString().trim(), ((EditText) convertView.findViewById(R.id.email)).getText().toString().trim(), null, (ProgressView) convertView.findViewById(R.id.progressBar), convertView.findViewById(R.id.overLay), ProductReviewsActivity.this.dialog);
                }
                else
                {
                    // No post is made, so the overlay lets taps through to the form again.
                    convertView.findViewById(R.id.overLay).setClickable(false);
                    Toast.makeText(ProductReviewsActivity.this.mActivity, getString(R.string.check_your_inputs), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    AlertDialog dialog = null;

    /**
     * postComment builds a POST form from the non-null arguments only. progress and listOverlay
     * are passed through so the callbacks can restore the form.
     */
    private void postComment(String commentText, String commentAuthor, String commentAuthorEmail, Integer customerId, final ProgressView progress, final View listOverlay, final AlertDialog dialog) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("post_id", String.valueOf(mProductId));
        formBuilder.add("comment_content", commentText);
        // For a logged-in user the form holds post_id, comment_content and user_id. For a guest it
        // holds post_id, comment_content, comment_author and comment_author_email.
        if (customerId != null) {
            formBuilder.add("user_id", String.valueOf(customerId));
        }
        if (commentAuthor != null) {
            formBuilder.add("comment_author", commentAuthor);
        }
        if (commentAuthorEmail != null) {
            formBuilder.add("comment_author_email", commentAuthorEmail);
        }

        final RequestBody requestBody = formBuilder.build();
        Log.d(TAG, "RequestBody: " + requestBody);
        // The form is POSTed to the post_comment path on the base URL from HttpUrlBuilder.
        Request request = new Request.Builder().url(HttpUrlBuilder.getSyvetorUrlBuilder().addPathSegment("post_comment").build()).post(requestBody).build();
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        commentPostError(progress, listOverlay);
                        Toast.makeText(ProductReviewsActivity.this.mActivity, getString(R.string.comment_send_failed), Toast.LENGTH_SHORT).show();
                    }
                });
                Log.e(TAG, e.getMessage(), e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int statusCode = response.code();
                final String body = response.body().string();
                Log.d(TAG, "Code: " + statusCode + ", Body: " + body);
                // Any non-2xx status takes the same error path as a network failure, and the
                // dialog stays open.
                if (response.isSuccessful()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog closes before the reply is parsed. If parsing fails, the
                            // comment was still accepted but is only logged and not added to the
                            // list.
                            commentPosted(dialog);

                            try {
                                JSONObject json = new JSONObject(body.substring(body.indexOf("{"), body.lastIndexOf("}") + 1));
                                // The review is built from fields the server echoes back. The id
                                // is 0, the time is the current time and the rating is 0.0, and
                                // optString gives an empty string when the name or email is
                                // missing. Adding it at index 0 puts it at the top of the list.
                                ProductReview productReview = new ProductReview();
                                productReview.setId(0);
                                productReview.setCreatedAt(new Date());
                                productReview.setReview(json.getString("comment_content"));
                                productReview.setRating(0.0);
                                productReview.setReviewerName(json.optString("comment_author"));
                                productReview.setReviewerEmail(json.optString("comment_author_email"));
                                mProductReviews.add(0, productReview);
                                mProductReviewsAdapter.notifyDataSetChanged();
                            } catch (JSONException | StringIndexOutOfBoundsException e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    });
                } else {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            commentPostError(progress, listOverlay);
                            Toast.makeText(ProductReviewsActivity.this.mActivity, getString(R.string.comment_send_failed), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Undoes the busy state: it drops the overlay's click listener and makes it unclickable, so
     * that taps reach the form again, fades the overlay out and stops the spinner. The dialog
     * stays open so the user can retry.
     */
    private void commentPostError(ProgressView progress, View listOverlay)
    {
        listOverlay.setOnClickListener(null);
        listOverlay.setClickable(false);
        listOverlay.bringToFront();
        ViewAnimator.animate(listOverlay)
                .alpha(1, 0)
                .duration(400)
                .start();
        progress.stop();
    }

    private void commentPosted(AlertDialog dialog)
    {
        // The dialog is dismissed, and the success message is anchored to the activity's root
        // view.
        dialog.dismiss();
        Snackbar.make(findViewById(R.id.root), getString(R.string.comment_successfully_sent), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows only the close indicator and the add-comment
        // control.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The close indicator set in onCreate ends this screen.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
