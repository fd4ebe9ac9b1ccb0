/*
 * Process-wide LRU cache of Typeface objects loaded from the app's font assets, keyed by font
 * name.
 */
package com.syvetor.store.wooangoshtarkade.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;

/**
 * Font Cache class
 */

public class FontCache extends LruCache<String, Typeface> {
    private static FontCache sInstance;
    Context mContext;

    /**
     * The first call builds the single instance with room for 10 typefaces and keeps that call's
     * Context; contexts passed later are ignored.
     */
    public static synchronized FontCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FontCache(10, context);
        }
        return sInstance;
    }

    private FontCache(int maxSize, Context context) {
        super(maxSize);
        mContext = context;
    }

    /**
     * LruCache calls this on a miss. Irsans-Bold loads the bold file, and every other key, unknown
     * ones included, loads the regular file.
     */
    @Override
    protected Typeface create(final String key) {
        final Typeface typeface;
        switch (key) {
            case "Irsans-Regular":
                typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/irsans-Regular.ttf");
                break;
            case "Irsans-Bold":
                typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/irsans-Bold.ttf");
                break;
            default:
                typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/irsans-Regular.ttf");
                break;
        }

        return typeface;
    }
}
