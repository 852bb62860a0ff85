/*
 * Singleton owning one BillingClient whose callback logs every purchase report. It sets ad-free in
 * AppPrefs only when the report is paid and the SKU is exactly "ad_free". init must run before
 * getInstance, which otherwise throws, and each init replaces the instance and its client.
 */
package winter.whatsapp.statussaver.billing

import com.android.billingclient.api.BillingClient
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.Logger

/**
 * Holds the billing client and records the "ad_free" purchase once the store reports it paid.
 */
class BillingManager private constructor() {
    private val client = BillingClient { sku, purchased ->
        Logger.log("purchase $sku: $purchased")
        if (purchased && sku == "ad_free") {
            AppPrefs.setAdFree(true)
        }
    }

    fun getClient(): BillingClient = client

    companion object {
        private var instance: BillingManager? = null

        @JvmStatic
        fun init() {
            instance = BillingManager()
        }

        @JvmStatic
        fun getInstance(): BillingManager = instance!!
    }
}
