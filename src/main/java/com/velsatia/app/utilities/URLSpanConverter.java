/*
 * Implements the span converter for RichTextUtils, turning a URLSpan into a clickable span with
 * the same URL and the given listener.
 */
package com.velsatia.app.utilities;

import android.text.style.URLSpan;

import com.velsatia.app.widgets.text_view.SWUrlClikableSpan;

public class URLSpanConverter implements RichTextUtils.SpanConverter<URLSpan, SWUrlClikableSpan> {

    @Override
    public SWUrlClikableSpan convert(URLSpan span, SWUrlClikableSpan.OnClickListener listener) {
        return new SWUrlClikableSpan(span.getURL(), listener);
    }

}
