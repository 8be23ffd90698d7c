package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.wear.util.HtmlSpanned;

/**
 * Wear screen form view class
 * Displays a label and a text, optionally with links.
 */
@UserClass
public class FormTextView extends FormView implements AmbientView {

    private View layout;

    public FormTextView(Context context) {
        super(context);
        init();
    }

    public FormTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflate layout
        layout = LayoutInflater.from(getContext()).inflate(R.layout.form_textview, null);

        // The layout is inflated without a parent, so the row's size is set here: full width,
        // wrapped height.
        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Action listener callback
     */
    public interface OnActionListener {
        public void onClick();
    }

    /**
     * Sets the action listener.
     */
    public void setOnActionListener(final OnActionListener listener) {
        // If there's an OnClick, then make sure the view is clickable
        layout.setClickable(true);
        // The row accepts long presses as well as taps.
        layout.setLongClickable(true);

        // Setup click listener
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A view holds one click listener, so a later call replaces this one.
                listener.onClick();
            }
        });
    }

    /**
     * Sets small text
     */
    public void setLabel(String label) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewLabel);
        textView.setVisibility(View.VISIBLE);
        textView.setText(label);
    }

    public interface LinkHandler {
        /**
         * Handle a link.
         *
         * @return true if the link was handled.
         */
        public boolean onInterceptLink(String url);
    }

    /**
     * Set the text from HTML
     */
    public void setHyperText(String text, final LinkHandler linkHandler) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewText);
        textView.setVisibility(View.VISIBLE);
        textView.setText(HtmlSpanned.fromHtml(text, new HtmlSpanned.LinkHandler() {
            @Override
            public boolean onInterceptLink(String url) {
                // A null handler reports every link as not handled.
                return linkHandler != null && linkHandler.onInterceptLink(url);
            }
        }));
        // Without a LinkMovementMethod, links render but do not respond to taps.
        textView.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Set the text size
     */
    public void setTextSize(float textSize) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewText);
        // The size is in sp and applies only to the main text, not the label.
        textView.setTextSize(textSize);
    }

    /**
     * Sets the onLongClick listener for the text
     */
    public void setHyperTextOnLongClickListener(OnLongClickListener onLongClickListener) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewText);
        // Attached to the text view itself, not to the row that takes the click listener.
        textView.setOnLongClickListener(onLongClickListener);
    }

    /**
     * Set the text
     */
    public void setText(String text) {
        TextView textView = (TextView) findViewById(R.id.wearTextViewText);
        textView.setVisibility(View.VISIBLE);
        // Plain text replaces any HTML set earlier, so its links go away.
        textView.setText(text);
    }

    // AmbientView

    @Override
    public void onUpdateAmbient() {
        // Do nothing
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Do nothing
    }

    @Override
    public void onExitAmbient() {
        // Do nothing
    }


}
