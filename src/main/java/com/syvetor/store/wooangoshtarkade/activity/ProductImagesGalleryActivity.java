/*
 * Shows a product's images in a swipeable full-screen pager, opened at a given image, with the
 * product title in a toolbar that has a close icon. The image list, the start position and the
 * title all arrive as intent extras.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.adapter.ProductImagesViewPagerAdapter;
import com.syvetor.store.wooangoshtarkade.model.ProductImage;

import java.util.List;

import org.parceler.Parcels;

public class ProductImagesGalleryActivity extends CustomActivity {

    List<ProductImage> mProductImages;
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);
        // The PRODUCT_IMAGES extra is read with Parcels.unwrap, so the sender must put a
        // Parceler-wrapped list under that key.
        mProductImages = Parcels.unwrap(getIntent().getParcelableExtra("PRODUCT_IMAGES"));
        // If no position is given, the pager opens at the first image.
        int currentPosition = getIntent().getIntExtra("CURRENT_IMAGE_POSITION", 0);
        String productTitle = getIntent().getStringExtra("PRODUCT_TITLE");
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The pager is set up only when there is at least one image. With an empty list it has no
        // adapter and shows nothing.
        if (mProductImages.size() > 0) {
            ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
            ProductImagesViewPagerAdapter productImagesViewPagerAdapter = new ProductImagesViewPagerAdapter(
                    getSupportFragmentManager(), this, mProductImages);
            viewPager.setAdapter(productImagesViewPagerAdapter);
            // currentPosition is an index into mProductImages.
            viewPager.setCurrentItem(currentPosition);
        }

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(productTitle);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The action bar's own title is hidden, and the title is shown by titleTextView
                // instead.
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        titleTextView.setText(productTitle);
    }

}
