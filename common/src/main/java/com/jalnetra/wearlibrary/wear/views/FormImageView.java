package com.jalnetra.wearlibrary.wear.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnetra.backbone.runtime.UserClass;
import com.jalnetra.util.AndroidHelper;
import com.jalnetra.wearlibrary.R;

/**
 * Wear screen form view class
 * Allows the user to display an image on the screen.
 */
@UserClass
public class FormImageView extends FormView implements AmbientView {

    private View layout;

    public FormImageView(Context context) {
        super(context);
        init();
    }

    public FormImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FormImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflate layout
        layout = LayoutInflater.from(getContext()).inflate(R.layout.form_imageview, null);

        // The layout is inflated without a parent, so its root's XML layout params are dropped;
        // these explicit ones make it fill the width and wrap its height.
        addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    public interface OnActionListener {
        public void onClick();
    }

    /**
     * Sets the action listener.
     */
    public void setOnActionListener(final OnActionListener listener) {
        // If there's an OnClick, then make sure the view is clickable
        layout.setClickable(true);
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
     * Sets the image to display on the screen.
     * @param imageData - the image to draw.
     * @param offset - where the imageData starts in this array.
     * @param length - number of bytes of image data from the specified offset.
     * @param maxHeightDp - the maximum height in dp to allow.
     */
    public void setImage(byte[] imageData, int offset, int length, int maxHeightDp) {
        // offset and offset + length must lie within imageData.
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, offset, length);
        // Data that does not decode shows no image.
        if (bitmap != null) {
            setImage(bitmap, maxHeightDp);
        }
    }

    /**
     * Set an image from a bitmap.
     * @param bitmap - the bitmap to display.
     * @param maxHeightDp - the maximum height in dp to allow.
     */
    public void setImage(Bitmap bitmap, int maxHeightDp) {
        // Defaults to 10dp padding at top and bottom.
        setImage(bitmap, maxHeightDp, 10.0f);
    }

    /**
     * Set an image from a bitmap.
     * @param bitmap - the bitmap to display.
     * @param maxHeightDp - the maximum height in dp to allow.
     * @param paddingDp - the padding at the top and bottom.
     */
    public void setImage(Bitmap bitmap, int maxHeightDp, float paddingDp) {
        // Set the bitmap
        ImageView imageView = (ImageView) findViewById(R.id.wearTextViewImage);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bitmap);

        float inverseAspectRatio = (float) bitmap.getHeight() / bitmap.getWidth();
        // Height in dp the image would take if scaled to the full watch width, truncated. E.g.
        // 320px wide at density 2.0 is 160dp; a 400x200 bitmap gives 160 * 0.5 = 80dp.
        int imageHeightDp = (int) ((getFullWatchScreenWidth() / getResources().getDisplayMetrics().density) * inverseAspectRatio);
        // maxHeightDp is only a cap: the smaller of it and the fitted height wins, so a max of 100
        // with a fitted height of 80 gives 80.
        if (maxHeightDp > imageHeightDp) {
            maxHeightDp = imageHeightDp;
        }
        AndroidHelper.setLayoutHeightDp(imageView, maxHeightDp);

        // Set padding at the top and bottom
        AndroidHelper.setPaddingTopDp(layout, paddingDp);
        AndroidHelper.setPaddingBottomDp(layout, paddingDp);
    }

    /**
     * Set an image from resources.
     * @param resourceId - the int ID of a drawable or bitmap resource.
     * @param maxHeightDp - the height in dp to use.
     */
    public void setImage(int resourceId, int maxHeightDp) {
        // Defaults to 10dp padding at top and bottom.
        setImage(resourceId, maxHeightDp, 10.0f);
    }

    /**
     * Set an image from resources.
     * @param resourceId - the int ID of a drawable or bitmap resource.
     * @param maxHeightDp - the height in dp to use.
     * @param paddingDp - the padding at the top and bottom.
     */
    public void setImage(int resourceId, int maxHeightDp, float paddingDp) {
        // Set the bitmap
        ImageView imageView = (ImageView) findViewById(R.id.wearTextViewImage);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(resourceId);
        // Unlike the bitmap overload, no aspect check is made here, so maxHeightDp is used as the
        // exact height.
        AndroidHelper.setLayoutHeightDp(imageView, maxHeightDp);

        // Set padding at the top and bottom
        AndroidHelper.setPaddingTopDp(layout, paddingDp);
        AndroidHelper.setPaddingBottomDp(layout, paddingDp);
    }

    // AmbientView

    @Override
    public void onUpdateAmbient() {
        // Do nothing
    }

    /**
     * Ambient callbacks leave the image as shown.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        // Do nothing
    }

    @Override
    public void onExitAmbient() {
        // Do nothing
    }

}
