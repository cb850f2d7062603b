/*
 * Implements the repository with collections switched off: availability always returns Disabled
 * with a fixed reason, both lookups return null for any reference, and reconcile returns an empty
 * list, so callers never receive a record from it.
 */
package com.lorsaro.tazaprayer.feature.support

import com.lorsaro.tazaprayer.core.model.CheckoutAvailability
import com.lorsaro.tazaprayer.core.model.ContributionRecord
import com.lorsaro.tazaprayer.core.model.ContributionType

class DisabledContributions : ContributionRepository {
    override suspend fun availability(type: ContributionType) =
        CheckoutAvailability.Disabled("Recipient, payment rail and eligibility unverified; no collections")
    override suspend fun verifiedRecord(type: ContributionType, reference: String): ContributionRecord? = null
    override suspend fun receipt(type: ContributionType, reference: String): ContributionRecord? = null
    override suspend fun reconcile(type: ContributionType): List<ContributionRecord> = emptyList()
}
