/*
 * Image view that makes itself square by passing one dimension's measure spec for both axes. The
 * spec is chosen by the orientation taken from the resources' configuration when the view was
 * created.
 */
package winter.whatsapp.statussaver.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    /**
     * The field is read after the superclass constructor has run. onMeasure checks its orientation
     * on every measure pass.
     */
    private Configuration configuration = getResources().getConfiguration();

    public SquareImageView(Context context) {
        this(context, null);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In portrait the width spec is used twice, so the height follows the width; in landscape
        // the height spec is used twice. Any other orientation value, such as undefined, throws
        // AssertionError.
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                break;
            }

            case Configuration.ORIENTATION_LANDSCAPE: {
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
                break;
            }

            default: {
                throw new AssertionError("This should not be the case.");
            }
        }
    }
}
