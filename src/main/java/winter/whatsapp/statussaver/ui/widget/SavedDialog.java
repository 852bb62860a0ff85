/*
 * Bottom-sheet dialog with one button whose label the caller may set. It reuses the exit dialog's
 * layouts and shows a native ad for "slot_saved_dialog". It makes no load request of its own: the
 * constructor takes the loader's cached ad or, failing that, its fallback ad. The button and the
 * back key's release both report to the OnExitListener.
 */
package winter.whatsapp.statussaver.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.polestar.ad.AdViewBinder;
import com.polestar.ad.adapters.AdAdapter;
import com.polestar.ad.adapters.FuseAdLoader;

import hot.whatsapp.save.status.saverstatus.R;

import winter.whatsapp.statussaver.WinterApp;
import winter.whatsapp.statussaver.utils.CommonUtils;

public class SavedDialog extends BottomSheetDialog {
    // Screen width in dp less a small margin; height keeps the 300x250 ratio
    private static AdSize buildAdSize() {
        // This matches the exit dialog's sizing: a 360 dp screen yields 350 by 291.
        int adWidth = CommonUtils.pxToDp(WinterApp.getAppContext(), CommonUtils.getScreenWidth(WinterApp.getAppContext()));
        adWidth -= 10;
        int adHeight = adWidth * 250 / 300;
        return new AdSize(adWidth, adHeight);
    }
    /**
     * This preloads the slot whenever shouldShowAd allows it, which as written is always. There is
     * no install-time ramp here.
     */
    public static void loadAd() {
        if (shouldShowAd())
            FuseAdLoader.get("slot_saved_dialog", WinterApp.getAppContext())
                .setAdSize(buildAdSize())
                .preloadAd(WinterApp.getAppContext(), 2, 1000L, null);

    }

    /**
     * Binding works as in the exit dialog: null is ignored, and the container is replaced and
     * shown only when a view is produced. House ads are not marked ignored here.
     */
    private void bindNativeAd(final AdAdapter nativeAd) {
        if (nativeAd == null)
            return;
        LinearLayout viewGroup = findViewById(R.id.ad_container);
        View adView;
        AdViewBinder adConfig;
        adConfig = new AdViewBinder.Builder(winter.whatsapp.statussaver.R.layout.native_ad_exit_dialog)
                .setTitleId(winter.whatsapp.statussaver.R.id.ad_title)
                .setSubtitleId(winter.whatsapp.statussaver.R.id.ad_subtitle_text)
                .setCoverImageId(winter.whatsapp.statussaver.R.id.ad_cover_image)
                .setIconImageId(winter.whatsapp.statussaver.R.id.ad_icon_image)
                .setFbMediaViewId(winter.whatsapp.statussaver.R.id.ad_fb_mediaview)
                .setAdmMediaViewId(winter.whatsapp.statussaver.R.id.ad_adm_mediaview)
                .setCtaId(winter.whatsapp.statussaver.R.id.ad_cta_text)
                .setChoicesImageId(winter.whatsapp.statussaver.R.id.ad_choices_image)
                .setFlagId(winter.whatsapp.statussaver.R.id.ad_flag)
                .build();
        adView = nativeAd.getAdView(getContext(), adConfig);
        if (adView != null) {
            viewGroup.removeAllViews();
            viewGroup.addView(adView);
            viewGroup.setVisibility(View.VISIBLE);
        }
    }

    private OnExitListener listener;
    public void setListener(OnExitListener listener) {
        this.listener = listener;
    }

    /**
     * btnText replaces the layout's button label only when it is neither null nor empty.
     */
    public SavedDialog(final Context context, String btnText) {
        super(context);
        setContentView(winter.whatsapp.statussaver.R.layout.exit_dialog_layout);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        TextView exit = findViewById(winter.whatsapp.statussaver.R.id.exit_btn);
        if (!TextUtils.isEmpty(btnText))
            exit.setText(btnText);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClicked(v);
            }
        });
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // With a listener set, the back key's release reports to it and is consumed, as
                // the button does.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
                    listener.onExit();
                    return true;
                }
                return false;
            }
        });
        // The ad is taken synchronously during construction, so it must already be in the loader
        // when the dialog is created. No listener is registered, so later preloads never reach
        // this instance.
        AdAdapter nativeAd;
        nativeAd = FuseAdLoader.get("slot_saved_dialog", context).getCachedAd();
        if (nativeAd == null) {
            nativeAd = FuseAdLoader.get("slot_saved_dialog", context).getFallbackAd();
        }
        if (nativeAd != null) {
            bindNativeAd(nativeAd);
        }
    }


    @Override
    public void show() {
        super.show();
    }

    /**
     * This only forwards to the listener, which decides whether to dismiss.
     */
    public void onExitClicked(View view) {
        if (listener != null) {
            listener.onExit();
        }
    }

    public static interface OnExitListener {
        void onExit();
    }

    /**
     * This is the gate checked by loadAd, and it returns true unconditionally.
     */
    public static boolean shouldShowAd() {
        return true;
    }
}
