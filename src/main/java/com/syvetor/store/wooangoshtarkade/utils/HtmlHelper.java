package com.syvetor.store.wooangoshtarkade.utils;

/**
 * Html Helper class
 */

public class HtmlHelper {
    /**
     * Returns "" for null. For example, "ab \n" gives "ab", and input that is all whitespace gives
     * "".
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if(source == null) {
            return "";
        }

        int i = source.length();

        // loop back to the first non-whitespace character
        while(--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i+1);
    }
}
