/*
 * Bottom-sheet dialog that asks the user to confirm leaving and shows a native ad for the
 * "slot_exit_dialog" slot. The static loadAd preloads that slot once enough time has passed since
 * install. Each new dialog starts its own load; when an ad arrives it is placed in the ad
 * container and another preload is started for the next dialog. The exit button and the back key's
 * release both report to the OnExitListener given to setListener, and that listener decides what
 * exiting does. Nothing here dismisses the dialog.
 */
package winter.whatsapp.statussaver.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.polestar.ad.AdLoadConfig;
import com.polestar.ad.AdViewBinder;
import com.polestar.ad.adapters.AdAdapter;
import com.polestar.ad.adapters.AdLoadListener;
import com.polestar.ad.adapters.FuseAdLoader;

import hot.whatsapp.save.status.saverstatus.R;

import java.util.List;

import winter.whatsapp.statussaver.WinterApp;
import winter.whatsapp.statussaver.utils.CommonUtils;
import winter.whatsapp.statussaver.utils.RemoteConfig;

public class ExitConfirmDialog extends BottomSheetDialog {

    // Screen width in dp less a small margin; height keeps the 300x250 ratio
    private static AdSize buildAdSize() {
        // On a 360 dp screen the width becomes 350 and the height 350*250/300 = 291 after integer
        // division.
        int adWidth = CommonUtils.pxToDp(WinterApp.getAppContext(), CommonUtils.getScreenWidth(WinterApp.getAppContext()));
        adWidth -= 10;
        int adHeight = adWidth * 250 / 300;
        return new AdSize(adWidth, adHeight);
    }

    /**
     * This does nothing until the install-time ramp has passed, so the slot gets no preloading
     * during the configured period after install.
     */
    public static void loadAd() {
        if (!isRampPassed()) {
            return;
        }
        FuseAdLoader.get("slot_exit_dialog", WinterApp.getAppContext())
                .setAdSize(buildAdSize())
                .preloadAd(WinterApp.getAppContext(), 2, 1000L, null);
    }

    /**
     * This is true only when the milliseconds since install strictly exceed the remote value in
     * seconds times 1000. For example, a value of 3600 needs more than 3,600,000 ms.
     */
    public static boolean isRampPassed() {
        return System.currentTimeMillis() - CommonUtils.getInstallTime(WinterApp.getAppContext(), WinterApp.getAppContext().getPackageName()) > RemoteConfig.getLong("conf_exit_dialog_ramp_sec") * 1000L;
    }

    /**
     * A null ad is ignored. The container is cleared, filled and made visible only when the
     * adapter returns a view, so a null view leaves the container as it was.
     */
    private void bindNativeAd(AdAdapter nativeAd) {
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
        // For ads of type "pl", the underlying object is cast to HouseAd and marked ignored for
        // this slot for the remote ignore period converted to milliseconds. A null object skips
        // the marking.
        if (nativeAd.getAdType().equals("pl")) {
            com.polestar.task.model.ads.HouseAd houseAd = (com.polestar.task.model.ads.HouseAd) nativeAd.getAdObject();
            if (houseAd != null) {
                houseAd.markIgnored(getContext(), "slot_exit_dialog", RemoteConfig.getLong("conf_pole_ignore_sec") * 1000L);
            }
        }
    }

    /**
     * This listener receives both the exit button click and the back-key release. When it is null,
     * the button does nothing and back falls through to the normal cancel.
     */
    private OnExitListener listener;
    public void setListener(OnExitListener listener) {
        this.listener = listener;
    }

    public ExitConfirmDialog(final Context context) {
        super(context);
        // The content must be set first, because findViewById here and in bindNativeAd looks up
        // views inside this layout.
        setContentView(winter.whatsapp.statussaver.R.layout.exit_dialog_layout);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        View exit = findViewById(winter.whatsapp.statussaver.R.id.exit_btn);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExitClicked(v);
            }
        });
        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // With a listener set, the back key's release reports an exit and is consumed.
                // Without one it falls through to the default cancel.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
                    listener.onExit();
                    return true;
                }
                return false;
            }
        });
        // These are the settings for this dialog's own request: two ads, zero cache time, a 50 ms
        // timeout and the loader's default mode.
        AdLoadConfig adLoadConfig = new AdLoadConfig();
        adLoadConfig.adCount = 2;
        adLoadConfig.cacheTimeMs = 0;
        adLoadConfig.timeoutMs = 50;
        adLoadConfig.loadMode = FuseAdLoader.DEFAULT_LOAD_MODE;


        FuseAdLoader adLoader = FuseAdLoader.get("slot_exit_dialog", context);
        adLoader.loadAd(context, adLoadConfig, new AdLoadListener() {
            @Override
            public void onError(String s) {
            }

            @Override
            public void onAdListLoaded(List<AdAdapter> list) {
            }

            @Override
            public void onAdLoaded(AdAdapter nativeAd) {
                // The delivered ad is bound first. The static loadAd then queues another preload
                // for a later dialog, still gated by the ramp.
                bindNativeAd(nativeAd);
                loadAd();
            }

            @Override
            public void onAdClosed(AdAdapter ad) {
            }

            @Override
            public void onAdShown(AdAdapter ad) {
            }

            @Override
            public void onAdClicked(AdAdapter nativeAd) {
            }
        });

    }


    /**
     * This adds nothing beyond BottomSheetDialog.show.
     */
    @Override
    public void show() {
        super.show();
    }

    /**
     * This only forwards to the listener and leaves any dismissing to it.
     */
    public void onExitClicked(View view) {
        if (listener != null) {
            listener.onExit();
        }
    }

    public static interface OnExitListener {
        void onExit();
    }
}
