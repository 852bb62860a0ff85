/*
 * Paints one drawable as strips along the four sides of a view. Each strip is as thick as the
 * matching inset and lies just outside the view's edges. A caller invokes one method per side for
 * each child it decorates. Every method sets the shared drawable's bounds right before drawing it,
 * so the bounds left from a previous call never matter.
 */
package winter.whatsapp.statussaver.ui.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

class DividerDrawer {

    private final Drawable drawable;
    private final int horizontalInset;
    private final int verticalInset;

    public DividerDrawer(Drawable drawable, int horizontalInset, int verticalInset) {
        this.drawable = drawable;
        this.horizontalInset = horizontalInset;
        this.verticalInset = verticalInset;
    }

    /**
     * The strip runs from getLeft() minus the horizontal inset up to getLeft(), so left 100 with
     * inset 8 covers x 92..100. Vertically it reaches one inset past the top and bottom, so its
     * corners overlap the top and bottom strips.
     */
    public void drawLeft(View view, Canvas canvas) {
        final int left = view.getLeft() - horizontalInset;
        final int top = view.getTop() - verticalInset;
        final int right = left + horizontalInset;
        final int bottom = view.getBottom() + verticalInset;

        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }

    /**
     * The strip ends exactly at the view's top edge and extends one horizontal inset beyond each
     * side, meeting the left and right strips' corners.
     */
    public void drawTop(View view, Canvas canvas) {
        final int left = view.getLeft() - horizontalInset;
        final int top = view.getTop() - verticalInset;
        final int right = view.getRight() + horizontalInset;
        final int bottom = top + verticalInset;

        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }

    /**
     * This mirrors drawLeft: the strip starts at getRight() and is one horizontal inset wide.
     */
    public void drawRight(View view, Canvas canvas) {
        final int left = view.getRight();
        final int top = view.getTop() - verticalInset;
        final int right = left + horizontalInset;
        final int bottom = view.getBottom() + verticalInset;

        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }

    /**
     * The strip starts at getBottom(), is one vertical inset tall and is as wide as the top strip.
     */
    public void drawBottom(View view, Canvas canvas) {
        final int left = view.getLeft() - horizontalInset;
        final int top = view.getBottom();
        final int right = view.getRight() + horizontalInset;
        final int bottom = top + verticalInset;

        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }
}
