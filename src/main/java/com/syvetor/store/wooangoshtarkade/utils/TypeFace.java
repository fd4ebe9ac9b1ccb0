package com.syvetor.store.wooangoshtarkade.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;

public class TypeFace {
    /**
     * Typeface.BOLD gives bold; Typeface.ITALIC and any other value give regular. Fonts come from
     * the shared FontCache, so repeated calls reuse one Typeface per key.
     */
    public static Typeface getIranSansTypeFace(Context context, int style) {
        FontCache fontCache = FontCache.getInstance(context);
        Typeface typeface;
        switch (style) {
            case Typeface.BOLD: typeface = fontCache.get("Irsans-Bold"); break;
            case Typeface.ITALIC: typeface = fontCache.get("Irsans-Regular"); break;
            default: typeface = fontCache.get("Irsans-Regular"); break;
        }

        return typeface;
    }

    public static SpannableStringBuilder setTypeFaceOnString(String text, Typeface typeFace) {
        CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(typeFace);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        // The span covers the whole string with no flags. text must be non-null, and "" gives a
        // zero-length span.
        ssb.setSpan(typefaceSpan, 0, text.length(), 0);
        return ssb;
    }

}
