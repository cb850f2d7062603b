/*
 * Holds payment settings, flags and per-purpose configs, and works out which gateways a
 * contribution type can use.
 */
package com.lorsaro.tazaprayer.platform.payment

import com.lorsaro.tazaprayer.core.model.ContributionType

data class PaymentServerConfig(
    val mode: String,
    val testMode: Boolean,
    val liveCollectionEnabled: Boolean,
    val receiptsEnabled: Boolean,
    val receiptEmailEnabled: Boolean,
    val taxDeductibleReceiptsEnabled: Boolean,
    val purposes: Map<ContributionType, PaymentPurposeConfig>,
    val paypalPurposes: Set<ContributionType> = emptySet(),
) {
    /**
     * ToyyibPay needs a purpose entry that is enabled, while PayPal needs the type in
     * paypalPurposes plus any purpose entry, even a disabled one. A disabled but listed type
     * therefore gives ["PAYPAL"], and a type with no entry gives an empty list.
     */
    fun gatewaysFor(type: ContributionType): List<String> = buildList {
        if (purposes[type]?.enabled == true) add("TOYYIBPAY")
        if (type in paypalPurposes && purposes[type] != null) add("PAYPAL")
    }
}
