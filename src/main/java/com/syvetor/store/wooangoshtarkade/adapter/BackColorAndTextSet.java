package com.syvetor.store.wooangoshtarkade.adapter;

/**
 * A background colour and the text colour that reads well on it, both as ARGB ints.
 */
public class BackColorAndTextSet {
    private final int mBackgroundColor;
    private final int mTextColor;

    public BackColorAndTextSet(int backgroundColor, int textColor) {
        this.mBackgroundColor = backgroundColor;
        this.mTextColor = textColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }
}
