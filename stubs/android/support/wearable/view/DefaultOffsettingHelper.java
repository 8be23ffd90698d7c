/*
 * Stand-in for the Wear support library's DefaultOffsettingHelper (not served by any registry): a
 * small working replacement with the members this project calls. It curves the list: each child
 * is shifted right so that its left edge follows a circle as wide as the list, so the centre item
 * stays put and items further up or down move inward, as on a round watch face.
 */
package android.support.wearable.view;

import android.view.View;

public class DefaultOffsettingHelper extends WearableRecyclerView.OffsettingHelper {

    public DefaultOffsettingHelper() {
    }

    @Override
    public void updateChild(View child, WearableRecyclerView parent) {
        float radius = Math.min(parent.getWidth(), parent.getHeight()) / 2f;
        if (radius <= 0) {
            return;
        }
        float childCenterY = child.getTop() + child.getHeight() / 2f;
        float dy = Math.min(Math.abs(childCenterY - parent.getHeight() / 2f), radius);
        // Distance of the circle's edge from the left of its bounding square at height dy.
        float inset = radius - (float) Math.sqrt(radius * radius - dy * dy);
        child.setTranslationX(inset);
    }
}
