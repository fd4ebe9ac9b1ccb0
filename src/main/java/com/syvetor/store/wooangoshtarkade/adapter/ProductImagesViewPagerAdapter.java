package com.syvetor.store.wooangoshtarkade.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvetor.store.wooangoshtarkade.AppContainer;
import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.model.ProductImage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * One full-screen page per product image, in list order. Each page is a fragment that loads its
 * image with Picasso, scaled to fit inside the page, and shows a spinner until the load ends. The
 * state-keeping pager adapter drops the fragments of pages far from the current one, so only a
 * few large bitmaps are held at a time.
 */
public class ProductImagesViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<ProductImage> mProductImages;

    /**
     * The context is not needed: each page loads its image with its own activity.
     */
    public ProductImagesViewPagerAdapter(FragmentManager fragmentManager, Context context, List<ProductImage> productImages) {
        super(fragmentManager);
        this.mProductImages = productImages;
    }

    @Override
    public Fragment getItem(int position) {
        return ProductImagePageFragment.newInstance(mProductImages.get(position).getSrc());
    }

    @Override
    public int getCount() {
        return mProductImages.size();
    }

    /**
     * Must stay public with a no-argument constructor, since the system recreates it after a
     * configuration change; the image URL therefore travels in the arguments.
     */
    public static class ProductImagePageFragment extends Fragment {
        private static final String ARG_IMAGE_SRC = "IMAGE_SRC";

        private ImageView mImageView;

        static ProductImagePageFragment newInstance(String imageSrc) {
            Bundle args = new Bundle();
            args.putString(ARG_IMAGE_SRC, imageSrc);
            ProductImagePageFragment fragment = new ProductImagePageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.product_image_page, container, false);
            mImageView = (ImageView) view.findViewById(R.id.image);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

            String imageSrc = getArguments() != null ? getArguments().getString(ARG_IMAGE_SRC) : null;
            if (imageSrc != null && imageSrc.length() > 0) {
                // Same encoding as the app's other image URLs: spaces and non-ASCII text are
                // escaped while the URL structure and existing %-escapes are kept.
                Picasso.with(getActivity())
                        .load(Uri.encode(imageSrc, AppContainer.ALLOWED_URI_CHARS))
                        .fit()
                        .centerInside()
                        .into(mImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
            } else {
                progressBar.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public void onDestroyView() {
            // A page scrolled away before its image arrived no longer needs it.
            Picasso.with(getActivity()).cancelRequest(mImageView);
            super.onDestroyView();
        }
    }
}
