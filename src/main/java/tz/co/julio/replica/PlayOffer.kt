/*
 * Pairs a Play Billing product's details with one of its subscription offers.
 */
package tz.co.julio.replica

import com.android.billingclient.api.ProductDetails

data class PlayOffer(
    val product: ProductDetails,
    val offer: ProductDetails.SubscriptionOfferDetails,
)
