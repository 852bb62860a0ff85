// Stand-in for the task SDK's (com.polestar.task) reward service client. The reward service is not
// served here: a fetch answers with nothing (null).
package com.polestar.task.network;

import android.content.Context;

public final class RewardApi {
    private RewardApi() {
    }

    public interface Callback {
        void onResult(String rewardInfo);
    }

    public static void fetchRewardInfo(Context context, Callback callback) {
        callback.onResult(null);
    }
}
