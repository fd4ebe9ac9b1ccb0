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
    protected static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public StyledTextView(Context context) {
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
            hasFontSize = array.hasValue(0);
            hasPaddingLeft = array.hasValue(1);
            // Indices are not in left-top-right-bottom order: right is 3 and top is 2.
            hasPaddingRight = array.hasValue(3);
            hasPaddingTop = array.hasValue(2);
            hasPaddingBottom = array.hasValue(4);
            array.recycle();
        }

        Resources resources = this.getResources();
        // Each side keeps its current padding only if its customStyleable entry is set; otherwise
        // it becomes 0, so android:padding alone is dropped.
        setPadding(hasPaddingLeft ? getPaddingLeft() : 0,
                hasPaddingTop ? getPaddingTop() : 0,
                hasPaddingRight ? getPaddingRight() : 0,
                hasPaddingBottom ? getPaddingBottom() : 0);

        // Without the custom size, 14sp is applied in pixels and replaces any android:textSize.
        if (!hasFontSize) {
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimensionPixelSize(R.dimen.txt_14sp));
        }

        if (!isInEditMode()){
            int textStyle = 0;
            if (attrs != null) {
                 // Only the tag's own attribute is read; a textStyle from a style or theme gives
                 // 0.
                 textStyle = attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", 0);
            }

            Typeface typeface = TypeFace.getIranSansTypeFace(context, textStyle);
            setTypeface(typeface);
        }
    }

}
