/*
 * Extends TextView so that construction applies a fixed style: onInit checks which custom
 * styleable attributes were given, zeroes every padding side not named there, falls back to the
 * txt_14sp dimension when no custom font size is set, and, outside the layout editor, sets a
 * typeface from the TypeFace helper chosen by android:textStyle.
 */
package com.syvetor.store.wooangoshtarkade.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.syvetor.store.wooangoshtarkade.R;
import com.syvetor.store.wooangoshtarkade.utils.TypeFace;

public class StyledTextView extends TextView {
    /**
     * Namespace used to read the raw android:textStyle value from the AttributeSet.
     */
    protected static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public StyledTextView(Context context) {
        // With null attrs, onInit zeroes all padding, applies the default size and style 0.
        super(context, null);
        onInit(context, null);
    }

    public StyledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit(context, attrs);
    }

    public void onInit(Context context, AttributeSet attrs) {

        boolean hasFontSize = false,
                hasPaddingLeft = false,
                hasPaddingRight = false,
                hasPaddingTop = false,
                hasPaddingBottom = false;

        if (attrs != null) {
            // Indices within R.styleable.customStyleable
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.customStyleable);
            hasFontSize = array.hasValue(R.styleable.customStyleable_stv_fontSize);
            hasPaddingLeft = array.hasValue(R.styleable.customStyleable_stv_paddingLeft);
            // Right is read before top here, though the styleable lists top (2) before right (3).
            hasPaddingRight = array.hasValue(R.styleable.customStyleable_stv_paddingRight);
            hasPaddingTop = array.hasValue(R.styleable.customStyleable_stv_paddingTop);
            hasPaddingBottom = array.hasValue(R.styleable.customStyleable_stv_paddingBottom);
            // Recycle only after every hasValue check, since the array cannot be read afterwards.
            array.recycle();
        }

        Resources resources = this.getResources();
        // Padding already set by the superclass survives only if the matching stv_ attribute is
        // present, e.g. android:paddingLeft without stv_paddingLeft yields a left padding of 0.
        setPadding(hasPaddingLeft ? getPaddingLeft() : 0,
                hasPaddingTop ? getPaddingTop() : 0,
                hasPaddingRight ? getPaddingRight() : 0,
                hasPaddingBottom ? getPaddingBottom() : 0);

        if (!hasFontSize) {
            // Pixel units, because getDimensionPixelSize has already converted the dimension.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.txt_14sp));
        }

        if (!isInEditMode()){
            int textStyle = 0;
            if (attrs != null) {
                 // Reads the raw flag value, 0 when the attribute is absent.
                 textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", 0);
            }

            Typeface typeface = TypeFace.getIranSansTypeFace(context, textStyle);
            setTypeface(typeface);
        }
    }

}
