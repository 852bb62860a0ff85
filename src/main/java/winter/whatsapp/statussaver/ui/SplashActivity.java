/*
 * Shows the logo fade-in, requests a splash ad when one is allowed, then opens the main screen
 * after a remotely configured delay. If an ad was allowed but none is cached when the delay ends,
 * it waits one extra configured delay and then opens the main screen anyway. Both waits run on one
 * Handler, so onDestroy can cancel them.
 */
package winter.whatsapp.statussaver.ui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.polestar.ad.AdLoadConfig;
import com.polestar.ad.adapters.FuseAdLoader;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.WinterApp;
import winter.whatsapp.statussaver.utils.AppPrefs;
import winter.whatsapp.statussaver.utils.CommonUtils;
import winter.whatsapp.statussaver.utils.RemoteConfig;

public class SplashActivity extends BaseActivity {
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start time lets the setup work count toward the splash delay.
        long start = System.currentTimeMillis();
        setContentView(R.layout.splash_activity_layout);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(findViewById(R.id.logo), "alpha", 0.3f, 1.0f);
        alpha.setDuration(1200);
        alpha.setInterpolator(new AccelerateDecelerateInterpolator());
        alpha.start();
        AdLoadConfig requestParams = new AdLoadConfig();
        requestParams.adCount = 2;
        requestParams.timeoutMs = 500;
        if (shouldShowSplashAd()) {
            FuseAdLoader.get("slot_splash_ad", SplashActivity.this).loadAd(SplashActivity.this, requestParams, null);
        }
        long elapsed = System.currentTimeMillis() - start;
        long splashDelay = RemoteConfig.getLong("conf_splash_delay");
        // Waits splashDelay minus the setup time, so 2000 ms configured and 150 ms spent gives
        // 1850 ms. A negative value makes it run at once.
        handler.postDelayed(() -> {
            // Eligibility is checked again here rather than reused from the request.
            if (shouldShowSplashAd()) {
                boolean loaded = FuseAdLoader.get("slot_splash_ad", SplashActivity.this).hasValidCache();
                if (!loaded) {
                    handler.postDelayed(this::openMainActivity, RemoteConfig.getLong("conf_splash_ad_extra_delay"));
                    return;
                }
            }
            openMainActivity();
        }, splashDelay - elapsed);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash screen cancels the pending open of the main screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /*
    *    below method checks if splash condition is met for displaying ad.
    * */

    public static boolean shouldShowSplashAd() {
        // All three conditions must hold: full ads are allowed, at least conf_splash_ramp_min
        // minutes have passed since install, and at least conf_splash_interval_min minutes have
        // passed since the last splash ad. For example, 30 minutes becomes 1,800,000 ms.
        if (WinterApp.canShowFullAd()) {
            long adRampDuration = (RemoteConfig.getLong("conf_splash_ramp_min") * 60 * 1000L);
            if (System.currentTimeMillis() - CommonUtils.getInstallTime(WinterApp.getAppContext(), "hot.whatsapp.save.status.saverstatus") < adRampDuration) {
                // too soon after install, no ad
                return false;
            }
            long interval = (RemoteConfig.getLong("conf_splash_interval_min") * 60 * 1000L);
            long lastAdTime = AppPrefs.getLastSplashAd();
            if (System.currentTimeMillis() - lastAdTime >= interval) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * finish removes the splash screen from the back stack, so pressing back on the main screen
     * does not return here. The extra marks the launch as coming from the splash screen.
     */
    private void openMainActivity() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(SplashActivity.this, MainActivity.class);
        intent.putExtra("hot.whatsapp.save.status.saverstatus.extra_from", "from_splash");
        startActivity(intent);
        finish();
    }
}
