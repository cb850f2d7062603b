/*
 * Immutable record of one contribution payment attempt, amount in minor units, whose reference and
 * checkout URL start null until a gateway result arrives.
 */
package com.lorsaro.tazaprayer.platform.payment

import com.lorsaro.tazaprayer.core.model.ContributionType

data class PaymentSession(
    val type: ContributionType,
    val amountMinor: Long,
    val locale: String,
    val contributorName: String,
    val contributorEmail: String,
    val recoveryToken: String,
    val idempotencyKey: String,
    val reference: String? = null,
    val checkoutUrl: String? = null,
    val gateway: String = "TOYYIBPAY",
)
