/*
 * Applies a typeface loaded from an asset font file to spanned text. Every successfully loaded
 * typeface is kept in a static map keyed by asset path, so later lookups for the same file reuse
 * it. Both the draw and measure hooks set the same typeface, so measured and drawn text agree.
 */
package org.valneren.remember_me.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.Hashtable;

import org.valneren.remember_me.entities.Account;

/**
 * Text span using a custom TTF font from the assets, with loaded typefaces cached.
 */
public class FontCacheSpan extends MetricAffectingSpan {
    private static final String FONT_DIR = "fonts/";
    public static final String FONT_MONO = FONT_DIR + "DejaVuSansMono.ttf";
    public static final String  FONT_FALLBACK = FONT_DIR + "DejaVuSansCondensed.ttf";
    public static final String FONT_LIGHT = FONT_DIR + "Roboto-Light.ttf";
    public static final String FONT_REGULAR = FONT_DIR + "Roboto-Regular.ttf";

    private static Hashtable<String, Typeface> mFontCache = new Hashtable<String, Typeface>();
    private Typeface mTypeface;

    public FontCacheSpan(String file, Context iContext) {
        mTypeface = get(file, iContext);
    }

    public static Typeface get(String iFile, Context iContext) {
    	// For a specific language code of the current account, every font except the monospace one
    	// is swapped for the fallback file. The swapped path is also the cache key.
    	if (Account.getCurrent().getStrLanguage().equals("el") && ! iFile.equals(FONT_MONO)) {
    		iFile = FONT_FALLBACK;
    	}
        Typeface typeface = mFontCache.get(iFile);
        if ( typeface == null ) {
            try {
                typeface = Typeface.createFromAsset(iContext.getAssets(), iFile);
            }
            catch (Exception e) {
                // A failed load returns null and is not cached, so the next call for that path
                // tries again.
                return null;
            }
            mFontCache.put(iFile, typeface);
        }

        return typeface;
    }

    @Override
    public void updateDrawState(TextPaint iTextPaint) {
        iTextPaint.setTypeface(mTypeface);
        iTextPaint.setFlags(iTextPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint iTextPaint) {
        iTextPaint.setTypeface(mTypeface);
        iTextPaint.setFlags(iTextPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
