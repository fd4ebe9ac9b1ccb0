/*
 * Supplies a fixed palette of 19 background and text color pairs, each background paired with
 * black or white text.
 */
package com.syvetor.store.wooangoshtarkade.utils;

import android.graphics.Color;

import com.syvetor.store.wooangoshtarkade.adapter.BackColorAndTextSet;

import java.util.ArrayList;
import java.util.List;

public class MaterialDesign {
    /**
     * Built on the first call and then shared by all callers, so a change one caller makes to the
     * list is seen by every later caller.
     */
    private static List<BackColorAndTextSet> mBackColorAndTextList;

    public static List<BackColorAndTextSet> getBackColorAndTextList() {
        // The null check makes the build happen once, and later calls return the same list
        // instance with no new parsing.
        if (mBackColorAndTextList == null) {
            mBackColorAndTextList = new ArrayList<BackColorAndTextSet>();
            // Color.parseColor turns each #RRGGBB string into an ARGB int with full alpha. The
            // first string is the background, the second the text color.
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#E57373"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#F06292"), Color.parseColor("#ffffff")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#BA68C8"), Color.parseColor("#ffffff")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#9575CD"), Color.parseColor("#ffffff")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#7986CB"), Color.parseColor("#ffffff")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#64B5F6"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#4FC3F7"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#4DD0E1"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#4DB6AC"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#81C784"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#AED581"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#DCE775"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#FFF176"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#FFD54F"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#FFB74D"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#FF8A65"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#A1887F"), Color.parseColor("#ffffff")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#E0E0E0"), Color.parseColor("#000000")));
            mBackColorAndTextList.add(new BackColorAndTextSet(Color.parseColor("#90A4AE"), Color.parseColor("#000000")));


        }
        // Entries keep the order they were added in, so a given index picks the same pair on every
        // call.
        return mBackColorAndTextList;
    }
}
