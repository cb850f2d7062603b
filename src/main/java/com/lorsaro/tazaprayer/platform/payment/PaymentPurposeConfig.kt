/*
 * Pairs a contribution type with an enabled flag and a recipient snapshot;
 * PaymentServerConfig.gatewaysFor reads the flag to decide whether ToyyibPay is offered.
 */
package com.lorsaro.tazaprayer.platform.payment

import com.lorsaro.tazaprayer.core.model.ContributionType
import com.lorsaro.tazaprayer.core.model.RecipientSnapshot

data class PaymentPurposeConfig(
    val type: ContributionType,
    val enabled: Boolean,
    val recipient: RecipientSnapshot,
)
