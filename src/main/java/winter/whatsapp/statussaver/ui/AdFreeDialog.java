/*
 * Shows a dialog offering two ways to remove ads: watching a rewarded video or buying the ad_free
 * product. The constructor builds the views and the close and cancel handling, while show records
 * the display, starts preloading the reward ad and wires the two choice rows. Four fields carry
 * state between taps and ad callbacks: loadingAd marks a load in flight, rewardAd holds a loaded
 * but unshown ad, pendingWatch means the user tapped before the ad arrived, and rewarded means an
 * ad was shown. The listener receives 1 after a video is shown from a tap and 2 after a purchase
 * is started.
 */
package winter.whatsapp.statussaver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.polestar.ad.adapters.AdAdapter;
import com.polestar.ad.adapters.AdLoadListener;
import com.polestar.ad.adapters.FuseAdLoader;

import java.util.List;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.billing.BillingManager;
import winter.whatsapp.statussaver.utils.AnalyticsHelper;
import winter.whatsapp.statussaver.utils.AppPrefs;
import winter.whatsapp.statussaver.utils.Logger;
import winter.whatsapp.statussaver.utils.RemoteConfig;

public class AdFreeDialog {
    private ViewGroup watchVideoLayout;
    private ViewGroup purchaseLayout;
    private ProgressBar progressBar;
    private Dialog dialog;
    private View view;
    private Activity activity;
    private TextView descView;
    /**
     * Called with which=1 for the video choice and which=2 for the purchase choice. It may be
     * null.
     */
    private DialogInterface.OnClickListener listener;
    private AdAdapter rewardAd;
    private boolean loadingAd = false;
    private boolean pendingWatch = false;
    private boolean rewarded = false;
    private String descText = "";

    public AdFreeDialog(Activity activity, DialogInterface.OnClickListener l) {
        this.activity = activity;
        this.listener = l;
        view = LayoutInflater.from(activity).inflate(R.layout.reward_ad_free_dialog, null);
        dialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        watchVideoLayout = view.findViewById(R.id.watch_video_layout);
        purchaseLayout = view.findViewById(R.id.purchase_layout);
        // setOnClickListener in show makes the row clickable again.
        watchVideoLayout.setClickable(false);
        progressBar = view.findViewById(R.id.video_loading_progress);
        progressBar.setVisibility(View.GONE);
        descView = view.findViewById(R.id.watch_video_desc);
        view.findViewById(R.id.close).setOnClickListener(v -> {
            if (!rewarded) {
                // Stored choice codes are 0 for video, 1 for purchase, 2 for close and 3 for
                // cancel. Closing or cancelling after a reward keeps the earlier choice.
                AppPrefs.setLastAdFreeDialogChoice(2);
                AnalyticsHelper.logEvent("adfree_dialog_close");
            }
            dialog.dismiss();
        });
        // Runs on the back press, because canceling on an outside touch is turned off. The cancel
        // event is logged even after a reward.
        dialog.setOnCancelListener(d -> {
            if (!rewarded) {
                Logger.debug("dialog onCancel");
                AppPrefs.setLastAdFreeDialogChoice(3);
            }
            AnalyticsHelper.logEvent("adfree_dialog_cancel");
        });
        long hour = RemoteConfig.getLong("no_ad_reward_hour");
        // Whole days are shown as days, so hour=48 gives "2 day" and hour=36 gives "36 hour".
        descText = activity.getString(R.string.watch_video_desc, hour % 24 == 0 ? hour / 24 + " day" : hour + " hour");
        descView.setText(descText);
    }

    private void loadRewardAd() {
        // Set before the request, so a tap during loading does not start a second load.
        loadingAd = true;
        try {
            FuseAdLoader.get("slot_no_ad_reward", activity).preloadAd(activity, 2, 300L, new AdLoadListener() {
                @Override
                public void onAdLoaded(AdAdapter ad) {
                    Logger.debug("ad loaded selectWatchVideo " + pendingWatch);
                    loadingAd = false;
                    // The user is already waiting, so the ad is shown at once instead of being
                    // cached.
                    if (pendingWatch) {
                        rewardAd = null;
                        ad.show();
                        rewarded = true;
                        pendingWatch = false;
                    } else {
                        rewardAd = ad;
                    }
                    progressBar.setVisibility(View.GONE);
                    descView.setText(descText);
                }

                @Override
                public void onAdClicked(AdAdapter ad) {

                }

                @Override
                public void onAdClosed(AdAdapter ad) {

                }

                // On no fill the spinner and text are restored. The toast appears only if the user
                // tapped while the ad was loading.
                @Override
                public void onError(String adError) {
                    AnalyticsHelper.logEventWithParams("adfree_reward_nofill", null);
                    loadingAd = false;
                    Logger.debug("loading");
                    progressBar.setVisibility(View.GONE);
                    descView.setText(descText);
                    if (pendingWatch) {
                        Toast.makeText(activity, R.string.toast_no_video, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onAdListLoaded(List<AdAdapter> list) {

                }

                // Grants ad-free time starting now. With hour=24 the expiry is set 86,400,000 ms
                // ahead and the toast says "1 day".
                @Override
                public void onRewarded(AdAdapter ad) {
                    AnalyticsHelper.logEventWithParams("adfree_reward_success", null);
                    AppPrefs.setRewardedCount(AppPrefs.getRewardedCount() + 1);
                    long hour = RemoteConfig.getLong("no_ad_reward_hour");
                    AppPrefs.setNoAdExpireAt(System.currentTimeMillis() + 60 * 60 * 1000L * hour);
                    String h = hour % 24 == 0 ? hour / 24 + " day" : hour + " hour";
                    Toast.makeText(activity, activity.getString(R.string.toast_ad_free_rewarded, h), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Clearing the flag lets the next tap on the video row retry the load.
            loadingAd = false;
            Logger.error(Logger.stackTraceOf(e));
        }
    }

    /**
     * entry names the caller in the analytics event. Each call starts a fresh preload.
     */
    public Dialog show(String entry) {
        AnalyticsHelper.logEvent("adfree_dialog_show_" + entry);
        AppPrefs.setLastAdFreeDialog(System.currentTimeMillis());
        loadRewardAd();
        watchVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEventWithParams("adfree_dialog_video", null);
                AppPrefs.setLastAdFreeDialogChoice(0);
                // A cached ad is used only once. The field is cleared, so a second tap goes down
                // the loading path instead of showing the same ad again.
                if (rewardAd != null) {
                    rewardAd.show();
                    rewarded = true;
                    rewardAd = null;
                    if (listener != null) {
                        listener.onClick(dialog, 1);
                    }
                } else {
                    pendingWatch = true;
                    progressBar.setVisibility(View.VISIBLE);
                    descView.setText(R.string.video_loading);
                    // Skipped while a load is running, because that load's onAdLoaded will show
                    // the ad now that pendingWatch is set.
                    if (!loadingAd) {
                        loadRewardAd();
                    }
                }
            }
        });
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEventWithParams("adfree_dialog_purchase", null);
                AppPrefs.setLastAdFreeDialogChoice(1);
                // The dialog closes right after the purchase flow is launched and does not wait
                // for the purchase result.
                BillingManager.getInstance().getClient().launchPurchase(activity, "ad_free", "inapp");
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(dialog, 2);
                }
            }
        });
        dialog.show();
        return dialog;
    }

}
