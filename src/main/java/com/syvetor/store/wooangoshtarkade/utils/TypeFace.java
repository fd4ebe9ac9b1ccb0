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
        Typeface iranSansStandard;
        switch (style) {
            case Typeface.BOLD: iranSansStandard = fontCache.get("Irsans-Bold"); break;
            case Typeface.ITALIC: iranSansStandard = fontCache.get("Irsans-Regular"); break;
            default: iranSansStandard = fontCache.get("Irsans-Regular"); break;
        }

        return iranSansStandard;
    }

    public static SpannableStringBuilder setTypeFaceOnString(String str, Typeface typeFace) {
        CalligraphyTypefaceSpan typeface = new CalligraphyTypefaceSpan(typeFace);
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        // The span covers the whole string with no flags. str must be non-null, and "" gives a
        // zero-length span.
        ssb.setSpan(typeface, 0, str.length(), 0);
        return ssb;
    }

}
