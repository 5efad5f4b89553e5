/*
 * Connects to Google Play billing, loads details for two subscription products, launches purchases
 * and reports entitled products through a callback. start must run first, because a successful
 * setup sets ready and triggers the query that fills products, which price and buy read. Purchase
 * results arrive in onPurchasesUpdated. stop tears the client down so that start can build a fresh
 * one. Failures the user should see go into problem rather than being thrown.
 */
package chat.qrm

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * Google Play billing for the name subscriptions. [onEntitled] is called with
 * each product of every purchased purchase.
 */
class Billing(private val onEntitled: (product: String) -> Unit) : PurchasesUpdatedListener {
    var ready by mutableStateOf(false)
        private set
    var problem by mutableStateOf<String?>(null)
    val products = mutableStateMapOf<String, ProductDetails>()

    private var client: BillingClient? = null

    fun start(activity: Activity) {
        // Repeated calls do nothing while a client exists, so stop must run before start can take
        // effect again.
        if (client != null) return
        client = BillingClient.newBuilder(activity)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        client?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // ready is true only for an OK setup result, and products are queried only then,
                // so products stays empty after a failed setup.
                ready = result.responseCode == BillingClient.BillingResponseCode.OK
                if (ready) query()
            }

            // A dropped connection only clears ready; nothing here reconnects, and the client is
            // kept until stop.
            override fun onBillingServiceDisconnected() {
                ready = false
            }
        })
    }

    private fun query() {
        val bc = client ?: return
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(DISPLAY_NAME, ROOM_NAME).map { id ->
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build()
            }
        ).build()
        // Entries are keyed by product id and overwritten on a repeated query; a non-OK result
        // leaves the map unchanged.
        bc.queryProductDetailsAsync(params) { result, list ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                list.forEach { products[it.productId] = it }
            }
        }
    }

    /** The formatted price of the first offer's first pricing phase, or null if unknown. */
    fun price(productId: String): String? {
        val details = products[productId] ?: return null
        return details.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice
    }

    /** Start a purchase. The address, letters and digits only, goes along as the obfuscated account id. */
    fun buy(activity: Activity, productId: String, address: String) {
        val bc = client ?: return
        val details = products[productId]
        if (details == null) {
            problem = "Billing is unavailable."
            return
        }
        // The first offer is used, the same one whose price price reports.
        val offer = details.subscriptionOfferDetails?.firstOrNull()
        if (offer == null) {
            problem = "Billing is unavailable."
            return
        }
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(details)
                        .setOfferToken(offer.offerToken)
                        .build()
                )
            )
            .setObfuscatedAccountId(
                address.filter { it.isLetterOrDigit() }.take(64)
            )
            .build()
        bc.launchBillingFlow(activity, flow)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // An OK result with a null list counts as a failure. A user cancellation sets no problem,
        // but any other error does.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                problem = "The purchase failed."
            }
            return
        }
        for (purchase in purchases) {
            // Pending and other states that are not purchased are skipped, so their entitlement
            // waits for a later update.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            // The acknowledgement result is ignored, and the entitlement below is granted without
            // waiting for it.
            if (!purchase.isAcknowledged) {
                client?.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                ) {}
            }
            for (product in purchase.products) onEntitled(product)
        }
    }

    /**
     * Clears client and ready so that a later start builds a new connection; the products map is
     * kept.
     */
    fun stop() {
        client?.endConnection()
        client = null
        ready = false
    }

    companion object {
        const val DISPLAY_NAME = "sidewalk_display_name"
        const val ROOM_NAME = "sidewalk_room_name"

        val disclaimer: String
            get() = "This reservation applies only inside app.example. " +
                "Other qrm:// apps can show another name for the same address, " +
                "and your qrm:// address remains yours."
    }
}
