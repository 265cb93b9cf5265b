/*
 * A text span that stores a URL and, on click, hands that URL to its listener's onUrlClick; when
 * the listener is null, clicking does nothing.
 */
package com.velsatia.app.widgets.text_view;

import android.text.style.ClickableSpan;
import android.view.View;

public class SWUrlClikableSpan extends ClickableSpan {

    public interface OnClickListener {
        void onUrlClick(String url);
    }

    private String url;
    private OnClickListener listener;

    public SWUrlClikableSpan(String url, OnClickListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onUrlClick(url);
        }
    }
}
