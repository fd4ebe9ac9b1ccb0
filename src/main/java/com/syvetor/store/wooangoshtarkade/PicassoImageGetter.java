package com.syvetor.store.wooangoshtarkade;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Html.ImageGetter for the images of an HTML text shown in one TextView. Each img source gets an
 * empty placeholder drawable at once, and Picasso loads the image into it; when the bitmap
 * arrives the placeholder takes its size, scaled down to the TextView's width if wider, and the
 * TextView's text is set again so the new size is laid out. Picasso keeps its targets only weakly,
 * so the placeholder lives as long as the text's ImageSpan holds it.
 */
public class PicassoImageGetter implements Html.ImageGetter {

    private final TextView mTextView;
    private final Resources mResources;
    private final Picasso mPicasso;

    public PicassoImageGetter(TextView textView, Resources resources, Picasso picasso) {
        this.mTextView = textView;
        this.mResources = resources;
        this.mPicasso = picasso;
    }

    @Override
    public Drawable getDrawable(String source) {
        PlaceholderDrawable placeholder = new PlaceholderDrawable();
        // An empty source stays an empty, zero-size image: Picasso rejects a blank path.
        if (source != null && source.trim().length() > 0) {
            // Same encoding as the app's other image URLs: "a b.jpg" becomes "a%20b.jpg" while
            // existing %-escapes and the URL structure are kept.
            mPicasso.load(Uri.encode(source.trim(), AppContainer.ALLOWED_URI_CHARS)).into(placeholder);
        }
        return placeholder;
    }

    private class PlaceholderDrawable extends Drawable implements Target {
        private Drawable mDrawable;

        @Override
        public void draw(Canvas canvas) {
            if (mDrawable != null) {
                mDrawable.draw(canvas);
            }
        }

        @Override
        public void setAlpha(int alpha) {
            if (mDrawable != null) {
                mDrawable.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (mDrawable != null) {
                mDrawable.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            return mDrawable != null ? mDrawable.getOpacity() : PixelFormat.TRANSPARENT;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            setDrawable(new BitmapDrawable(mResources, bitmap));
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (errorDrawable != null) {
                setDrawable(errorDrawable);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        private void setDrawable(Drawable drawable) {
            mDrawable = drawable;
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // Before the TextView is laid out its width is 0, so the screen width is the limit.
            int maxWidth = mTextView.getWidth() - mTextView.getTotalPaddingLeft() - mTextView.getTotalPaddingRight();
            if (maxWidth <= 0) {
                maxWidth = mResources.getDisplayMetrics().widthPixels;
            }
            if (width > maxWidth) {
                height = Math.round((float) height * maxWidth / width);
                width = maxWidth;
            }
            if (width < 0 || height < 0) {
                width = 0;
                height = 0;
            }
            drawable.setBounds(0, 0, width, height);
            setBounds(0, 0, width, height);
            // Setting the same text again makes the TextView measure the ImageSpan anew.
            mTextView.setText(mTextView.getText());
            mTextView.invalidate();
        }
    }
}
