/*
 * Holds one contribution's details in an immutable data class; amounts are Long minor units, and
 * receivedAt, fee, net and reference fields may be null.
 */
package com.lorsaro.tazaprayer.core.model

import java.time.Instant

/**
 * contributionType and ledgerCategory share one enum but are stored separately, so they may
 * differ.
 */
data class ContributionRecord(
    val contributionType: ContributionType,
    val ledgerCategory: ContributionType,
    val amountMinor: Long,
    val currency: String,
    val createdAt: Instant,
    val receivedAt: Instant?,
    val transactionReference: String,
    val gatewayReference: String?,
    val recipient: RecipientSnapshot,
    val status: ContributionStatus,
    val gateway: String,
    val feeMinor: Long?,
    val netMinor: Long?,
    val disclosureVersion: String,
    val refundReference: String?,
)
