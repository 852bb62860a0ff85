/*
 * Lazily built singleton that keeps only the application context from the first getInstance call,
 * so later contexts are ignored and no activity is held; each fetch starts a new RewardApi
 * request.
 */
package winter.whatsapp.statussaver.utils

import android.content.Context
import com.polestar.task.network.RewardApi

/**
 * Asks the ad SDK's reward service for the reward info at start. Nothing reads the result; it is
 * only logged.
 */
class RewardInfoFetcher private constructor(private val context: Context) {

    fun fetch() {
        RewardApi.fetchRewardInfo(context) { info -> Logger.debug("reward info: $info") }
    }

    companion object {
        private var instance: RewardInfoFetcher? = null

        @JvmStatic
        fun getInstance(context: Context): RewardInfoFetcher =
            instance ?: RewardInfoFetcher(context.applicationContext).also { instance = it }
    }
}
