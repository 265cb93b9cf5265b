/*
 * Rebuilds spanned text so that web links become spans made by a caller-supplied converter,
 * keeping each link's range and flags. Links starting with tel or mailto are only logged and keep
 * their original spans.
 */
package com.velsatia.app.utilities;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;

import com.velsatia.app.widgets.text_view.SWUrlClikableSpan;

public class RichTextUtils {
    /**
     * The converter receives the click listener, so the new span can report clicks back to the
     * caller.
     */
    public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {
        B convert(A span, SWUrlClikableSpan.OnClickListener onClickListener);
    }

    public static <A extends CharacterStyle, B extends CharacterStyle> Spannable convertSpans(Spanned text, final Class<A> sourceSpanClass, final SpanConverter<A, B> converter, SWUrlClikableSpan.OnClickListener listener) {
        final Spannable buffer = new SpannableString(text);
        final Object[] spans = buffer.getSpans(0, buffer.length(), sourceSpanClass);

        for (final Object span : spans) {
            int spanStart = buffer.getSpanStart(span);
            int spanEnd = buffer.getSpanEnd(span);
            int spanFlags = buffer.getSpanFlags(span);
            // Each matched span is cast to URLSpan, so sourceSpanClass must be URLSpan or a
            // subclass, or this throws ClassCastException.
            String linkUrl = ((URLSpan) span).getURL();
            if (linkUrl.startsWith("https") || linkUrl.startsWith("http")) {
                HomerLogger.logVerbose(linkUrl);
                // The old span is removed before the new one is set, leaving one span over the
                // range with the same start, end and flags.
                buffer.removeSpan(span);
                buffer.setSpan(converter.convert((A) span, listener), spanStart, spanEnd, spanFlags);
            } else if (linkUrl.startsWith("tel")) {
                HomerLogger.logVerbose(linkUrl);
            } else if (linkUrl.startsWith("mailto")) {
                HomerLogger.logVerbose(linkUrl);
            }
        }

        return buffer;
    }
}
