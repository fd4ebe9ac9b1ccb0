/*
 * Shows a product's attributes as a two-column table, with each name beside its joined option
 * values, under a toolbar titled with the product name. Callers build the launching intent with
 * newIntent, which packs the attribute list and title as extras. onCreate reads both back, so it
 * expects the attribute-list extra to be present. Each attribute becomes one white TableRow of two
 * StyledTextViews built in code, and rows whose joined options are empty are left out. The
 * toolbar's home button closes the screen.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.ProductAttribute;
import com.syvetor.store.wooangoshtarkade.widgets.StyledTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class ProductSpecificationsActivity extends BaseActivity {
    public final static String TAG = "ProductSpActivity";

    /**
     * Extra keys shared by newIntent and onCreate; both sides must use the same string for the
     * list and the title to arrive.
     */
    public static String EXTRA_PRODUCT_ATTRIBUTES =
            "com.syvetor.product_attributes";
    public static String EXTRA_PRODUCT_TITLE =
            "com.syvetor.product_title";

    public Toolbar mToolbar;
    List<ProductAttribute> mProductAttributes;
    String mProductTitle;
    TableLayout mSpecificationsTable;

    /**
     * The attributes travel as a parcelable array list, so ProductAttribute must be Parcelable.
     * The title is shown in both the toolbar and the separate pageTitle view.
     */
    public static Intent newIntent(Context packageContext, ArrayList<ProductAttribute> productAttributes, String productTitle) {
        Intent i = new Intent(packageContext, ProductSpecificationsActivity.class);
        i.putParcelableArrayListExtra(EXTRA_PRODUCT_ATTRIBUTES, productAttributes);
        i.putExtra(EXTRA_PRODUCT_TITLE, productTitle);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_specifications);


        Intent intent = getIntent();
        mProductAttributes = intent.getParcelableArrayListExtra(EXTRA_PRODUCT_ATTRIBUTES);
        Log.d(TAG, mProductAttributes.toString());
        mProductTitle = intent.getStringExtra(EXTRA_PRODUCT_TITLE);

        mSpecificationsTable = (TableLayout) findViewById(R.id.specifications_table);
        // Column 1 holds the option values. Marking it shrinkable lets long option text wrap
        // within the screen width instead of widening the table past it.
        mSpecificationsTable.setColumnShrinkable(1, true);

        // Set up your ActionBar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title goes on the toolbar and on the pageTitle view. The action bar's own title
        // display is turned off below, so the pageTitle text is what the user sees.
        mToolbar.setTitle(mProductTitle);
        TextView toolbarPageTitle = (TextView) findViewById(R.id.pageTitle);
        toolbarPageTitle.setText(mProductTitle);
        setSupportActionBar(mToolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // 20dp converted to pixels
        final float densityRatio = this.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. At density 2.0, 20 * 2.0 + 0.5 =
        // 40.5 truncates to 40; at 1.5, 30.5 truncates to 30. Each cell uses half of this as
        // padding on every side.
        final int cellPadding = (int) (20.0f * densityRatio + 0.5f);


        int sdk = Build.VERSION.SDK_INT;
        // lets fill table with rows
        for (int i = 0; i < mProductAttributes.size(); i++) {


            ProductAttribute productAttribute = mProductAttributes.get(i);

            TableRow row = new TableRow(this);
            row.setBackgroundColor(Color.WHITE);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(lp);
            // fill row with cells

            // cell 1st
            StyledTextView cell0 = new StyledTextView(this);
            cell0.setTextColor(Color.BLACK);
            cell0.setPadding(cellPadding / 2, cellPadding / 2, cellPadding / 2, cellPadding / 2);
            // getDimension already returns pixels scaled for the device, so the size is applied in
            // PX units to avoid scaling it a second time.
            cell0.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.txt_16sp));
            // Only the name cell gets the bold typeface from the app container; the option cell
            // keeps the StyledTextView default.
            cell0.setTypeface(mAppContainer.getIranSansBoldTypeFace());
            cell0.setSingleLine(false);
            if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                cell0.setBackground(ContextCompat.getDrawable(this, R.drawable.product_specification_cell_shape));
            } else {
                cell0.setBackground(getResources().getDrawable(R.drawable.product_specification_cell_shape));
            }

            // Attribute names are URL-decoded, so "%20" and "+" both become spaces. If UTF-8 is
            // reported unsupported, the name cell stays empty. A name that does not decode, such
            // as one with a "%" that starts no escape, is shown as it stands.
            try {
                cell0.setText(URLDecoder.decode(productAttribute.getName(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.toString(), e);
            } catch (IllegalArgumentException e) {
                cell0.setText(productAttribute.getName());
            }

            // cell 2nd
            StyledTextView cell1 = new StyledTextView(this);
            cell1.setTextColor(Color.BLACK);
            cell1.setPadding(cellPadding / 2, cellPadding / 2, cellPadding / 2, cellPadding / 2);
            cell1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.txt_16sp));
            cell1.setSingleLine(false);
            if (sdk >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                cell1.setBackground(ContextCompat.getDrawable(this, R.drawable.product_specification_cell_shape));
            } else {
                cell1.setBackground(getResources().getDrawable(R.drawable.product_specification_cell_shape));
            }


            // Options are joined with an Arabic comma and a space, so ["Red", "Blue"] gives "Red،
            // Blue". An empty option list gives an empty string.
            String optionText = TextUtils.join("\u060c ", productAttribute.getOptions());
            cell1.setText(optionText.trim());

            // add table row
            if (optionText.length() > 0) {
                row.setOrientation(LinearLayout.HORIZONTAL);
                // A width of 0 with weight 1 on both cells splits the row equally between the name
                // and the options.
                row.addView(cell0, new TableRow.LayoutParams(0,
                        TableLayout.LayoutParams.MATCH_PARENT, 1));
                row.addView(cell1, new TableRow.LayoutParams(0,
                        TableLayout.LayoutParams.MATCH_PARENT, 1));

                mSpecificationsTable.addView(row, new TableLayout.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            }
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the toolbar shows no menu entries beside the home
        // button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean ret;
        switch (item.getItemId()) {
            // The home button, shown as a close icon, just finishes this screen.
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
