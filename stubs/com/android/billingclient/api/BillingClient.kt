// Stand-in for Google Play Billing, which is not served here and is a store service that is not
// rebuilt. There is no store: every purchase answers unpaid. Only a test's own call may set
// answerPaid to make it answer paid.
package com.android.billingclient.api

import android.app.Activity

class BillingClient(private val listener: PurchasesUpdatedListener) {
    fun launchPurchase(activity: Activity, sku: String, type: String) {
        // Answers synchronously within this call; Play Billing reports the purchase result later.
        listener.onPurchasesUpdated(sku, answerPaid)
    }

    companion object {
        @JvmField
        var answerPaid = false
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(sku: String, purchased: Boolean)
}
