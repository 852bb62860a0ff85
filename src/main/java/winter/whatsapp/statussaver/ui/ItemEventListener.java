/*
 * Callbacks FilesAdapter sends for row taps, long presses and each bind.
 */
package winter.whatsapp.statussaver.ui;

import android.view.View;

public interface ItemEventListener {
    void onItemClick(View view, int position);

    boolean onItemLongClick(View view, int position);

    void onItemBound(int position);
}
