/*
 * Stand-in for the Wear support library's ComplicationData (not served by any registry): a small
 * working replacement with the members this project calls. It holds what a provider answers for one
 * complication: its type and, for the image types, the image and its style. Unlike the library's
 * class it is not Parcelable, since the host's "system" side reads it in the same process.
 */
package android.support.wearable.complications;

import android.graphics.drawable.Icon;

public class ComplicationData {
    /** Nothing to show; the watch face draws the slot empty. */
    public static final int TYPE_NO_DATA = 10;
    /** A small image, e.g. a photo (see IMAGE_STYLE_PHOTO). */
    public static final int TYPE_SMALL_IMAGE = 7;
    /** An image that fills the complication (e.g. a background). */
    public static final int TYPE_LARGE_IMAGE = 8;

    /** The small image is a photo: the watch face may crop it to fill its slot. */
    public static final int IMAGE_STYLE_PHOTO = 1;

    private final int type;
    private final Icon smallImage;
    private final int imageStyle;
    private final Icon largeImage;

    private ComplicationData(Builder builder) {
        type = builder.type;
        smallImage = builder.smallImage;
        imageStyle = builder.imageStyle;
        largeImage = builder.largeImage;
    }

    public int getType() {
        return type;
    }

    public Icon getSmallImage() {
        return smallImage;
    }

    public int getImageStyle() {
        return imageStyle;
    }

    public Icon getLargeImage() {
        return largeImage;
    }

    public static final class Builder {
        private final int type;
        private Icon smallImage;
        private int imageStyle;
        private Icon largeImage;

        public Builder(int type) {
            this.type = type;
        }

        public Builder setSmallImage(Icon smallImage) {
            this.smallImage = smallImage;
            return this;
        }

        public Builder setImageStyle(int imageStyle) {
            this.imageStyle = imageStyle;
            return this;
        }

        public Builder setLargeImage(Icon largeImage) {
            this.largeImage = largeImage;
            return this;
        }

        /** Fails, as the library does, when an image type lacks its image. */
        public ComplicationData build() {
            if (type == TYPE_SMALL_IMAGE && smallImage == null) {
                throw new IllegalStateException("TYPE_SMALL_IMAGE needs a small image");
            }
            if (type == TYPE_LARGE_IMAGE && largeImage == null) {
                throw new IllegalStateException("TYPE_LARGE_IMAGE needs a large image");
            }
            return new ComplicationData(this);
        }
    }
}
