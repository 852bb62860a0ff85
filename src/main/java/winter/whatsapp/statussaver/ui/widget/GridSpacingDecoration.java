/*
 * Item decoration that gives every RecyclerView child the same space on all four sides and paints
 * that space in one solid colour. The constructor halves the requested spacings. The halves serve
 * both as item offsets and as the DividerDrawer insets, so the painted strips cover exactly the
 * reserved gaps.
 */
package winter.whatsapp.statussaver.ui.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends BaseItemDecoration {

    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final DividerDrawer drawer;

    public GridSpacingDecoration(int color, int horizontalSpacing, int verticalSpacing) {
        // Each spacing is halved with rounding, so two neighbours together leave about the full
        // gap. A spacing of 15 becomes 8 per side, giving 16 between items; the outer edges get
        // only the half.
        this.horizontalSpacing = Math.round(horizontalSpacing / 2F);
        this.verticalSpacing = Math.round(verticalSpacing / 2F);

        drawer = new DividerDrawer(new ColorDrawable(color), this.horizontalSpacing, this.verticalSpacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(horizontalSpacing, verticalSpacing, horizontalSpacing, verticalSpacing);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        c.save();

        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        final int childCount = layoutManager.getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View view = layoutManager.getChildAt(i);

            drawer.drawLeft(view, c);
            drawer.drawTop(view, c);
            drawer.drawRight(view, c);
            drawer.drawBottom(view, c);
        }

        c.restore();
    }
}
