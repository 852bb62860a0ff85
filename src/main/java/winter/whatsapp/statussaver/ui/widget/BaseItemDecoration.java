/*
 * Empty abstract RecyclerView item decoration that GridSpacingDecoration extends; it adds no
 * behaviour.
 */
package winter.whatsapp.statussaver.ui.widget;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseItemDecoration extends RecyclerView.ItemDecoration {
}
