/*
 * Html.TagHandler whose handleTag does nothing, so tags Html passes to it add no text or spans to
 * the output.
 */
package com.syvetor.store.wooangoshtarkade.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class UlTagHandler implements Html.TagHandler {
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    }
}
