/*
 * Read-side contract for contributions of a given type: checkout availability, nullable lookups of
 * a verified record or a receipt by reference, and a reconciliation list.
 */
package com.lorsaro.tazaprayer.feature.support

import com.lorsaro.tazaprayer.core.model.CheckoutAvailability
import com.lorsaro.tazaprayer.core.model.ContributionRecord
import com.lorsaro.tazaprayer.core.model.ContributionType

interface ContributionRepository {
    suspend fun availability(type: ContributionType): CheckoutAvailability
    suspend fun verifiedRecord(type: ContributionType, reference: String): ContributionRecord?
    suspend fun receipt(type: ContributionType, reference: String): ContributionRecord?
    suspend fun reconcile(type: ContributionType): List<ContributionRecord>
}
