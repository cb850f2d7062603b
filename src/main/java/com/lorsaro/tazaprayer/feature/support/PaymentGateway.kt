/*
 * Gateway contract: createHostedCheckout turns a record into a string, while verify and refund
 * take a type and reference and return a record.
 */
package com.lorsaro.tazaprayer.feature.support

import com.lorsaro.tazaprayer.core.model.ContributionRecord
import com.lorsaro.tazaprayer.core.model.ContributionType

interface PaymentGateway {
    suspend fun createHostedCheckout(record: ContributionRecord): String
    suspend fun verify(type: ContributionType, reference: String): ContributionRecord
    suspend fun refund(type: ContributionType, reference: String): ContributionRecord
}
