/*
 * Turns HTML into styled text whose links report clicks to an optional LinkHandler. fromHtml
 * replaces each link span with an InterceptURLSpan over the same range. When clicked, that span
 * first asks the handler; if nothing consumes the click, it gives touch feedback and opens the
 * URL.
 */
package com.jalnetra.wearlibrary.wear.util;

import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import com.jalnetra.backbone.runtime.FieldMetadata;
import com.jalnetra.backbone.runtime.MethodMetadata;
import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.wear.features.WearIntents;

@UserClass
public class HtmlSpanned
{
    public static Spanned fromHtml(String html, LinkHandler handler) {
        Spanned spanned = Html.fromHtml(html);

        // Links are rewritten only if the parsed text is Spannable; otherwise it is returned with
        // its original link spans.
        if(spanned instanceof Spannable) {
            Spannable textWithUrl = (Spannable) spanned;
            // getSpans returns an array, so adding and removing spans inside this loop does not
            // disturb the iteration.
            for (URLSpan span : textWithUrl.getSpans(0, textWithUrl.length(),
                    URLSpan.class)){
                int start = textWithUrl.getSpanStart(span);
                int end = textWithUrl.getSpanEnd(span);
                // The new span takes the old span's start and end, so the clickable range is
                // unchanged; the old span is then removed so only the intercepting one handles
                // clicks.
                textWithUrl.setSpan(new InterceptURLSpan(span, handler),
                        start, end, 0);
                textWithUrl.removeSpan(span);
            }
        }

        return spanned;
    }

    @UserClass
    private static class InterceptURLSpan extends URLSpan {
        @FieldMetadata(field = -95133697588088280L)
        private URLSpan span;
        @FieldMetadata(field = 287400299830406400L)
        private LinkHandler handler;

        public InterceptURLSpan(URLSpan span, LinkHandler handler) {
            // The wrapped span is kept, and getURL and getSpanTypeId delegate to it.
            super(span.getURL());
            this.span = span;
            this.handler = handler;
        }

        @Override
        @MethodMetadata(method = -995998686566967984L)
        public String getURL() {
            return span.getURL();
        }

        @Override
        @MethodMetadata(method = 4676366995930209168L)
        public int getSpanTypeId() {
            return span.getSpanTypeId();
        }

        @Override
        @MethodMetadata(method = 644700521014597923L)
        public void onClick(final View widget) {
            String url = getURL();
            // A null handler, or a handler returning false, falls through to the default action.
            // Returning true consumes the click, so no feedback plays and no URL opens.
            if(handler == null || !handler.onInterceptLink(url)) {
                VibrationAndSound.playTouchFeedback(widget.getContext());
                WearIntents.openURL(widget.getContext(), getURL());
            }
        }
    }

    public interface LinkHandler {
        boolean onInterceptLink(String url);
    }
}
