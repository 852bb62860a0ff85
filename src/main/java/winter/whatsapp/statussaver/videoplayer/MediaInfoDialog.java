/*
 * An overlay that inflates the info-dialog layout and shows one icon and a text line. setInfoType
 * picks which icon view is visible from a drawable id. The fast-forward and fast-rewind ids each
 * get a dedicated view, and any other id is drawn in the generic icon view. setInfoText sets the
 * message independently of the icon.
 */
package winter.whatsapp.statussaver.videoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import winter.whatsapp.statussaver.R;

public class MediaInfoDialog extends RelativeLayout {

    private ImageView typeIcon;
    private TextView infoText;
    private ImageView fastForwardIcon;
    private ImageView fastRewindIcon;

    public MediaInfoDialog(Context context) {
        super(context);
        initViews(context);
    }

    public MediaInfoDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MediaInfoDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View.inflate(context, R.layout.mp_info_dialog, this);

        typeIcon = findViewById(R.id.mp_info_type);
        infoText = findViewById(R.id.mp_info_text);

        fastForwardIcon = findViewById(R.id.mp_fast_forward);
        fastRewindIcon = findViewById(R.id.mp_fast_reverse);
    }

    /**
     * Passing the fast-forward drawable hides typeIcon and shows only the forward view. An
     * unrecognised id, such as a volume icon, is loaded into typeIcon and both arrows are hidden.
     * typeIcon uses GONE and gives up its space, while the arrows use INVISIBLE and keep theirs.
     */
    public void setInfoType(int resId) {
        if(resId == R.drawable.ic_fast_forward_white_24dp) {
            typeIcon.setVisibility(GONE);
            fastForwardIcon.setVisibility(VISIBLE);
            fastRewindIcon.setVisibility(INVISIBLE);
        } else if(resId == R.drawable.ic_fast_rewind_white_24dp) {
            typeIcon.setVisibility(GONE);
            fastForwardIcon.setVisibility(INVISIBLE);
            fastRewindIcon.setVisibility(VISIBLE);
        } else {
            typeIcon.setImageResource(resId);
            typeIcon.setVisibility(VISIBLE);
            fastForwardIcon.setVisibility(INVISIBLE);
            fastRewindIcon.setVisibility(INVISIBLE);
        }
    }

    public void setInfoText(String text) {
        infoText.setText(text);
    }
}
