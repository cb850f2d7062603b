/*
 * Bundles a contribution record with its creation state, optional checkout URL, mode and optional
 * receipt metadata.
 */
package com.lorsaro.tazaprayer.platform.payment

import com.lorsaro.tazaprayer.core.model.ContributionRecord

data class PaymentResult(
    val record: ContributionRecord,
    val creationState: String,
    val checkoutUrl: String?,
    val mode: String,
    val receipt: ReceiptMetadata?,
)
