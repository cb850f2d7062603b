/*
 * Enforces consistency rules on contribution records and on a record replacing an earlier one.
 * validate checks a single record's amounts, fee arithmetic and status-dependent fields, and
 * validateSuccessor runs it on both records before comparing them, so a successor can never pass
 * if either record is malformed. Every failure throws IllegalArgumentException from require.
 */
package com.lorsaro.tazaprayer.feature.support

import com.lorsaro.tazaprayer.core.model.ContributionRecord
import com.lorsaro.tazaprayer.core.model.ContributionStatus

object SupportRules {
    fun validate(r: ContributionRecord) {
        require(r.contributionType == r.ledgerCategory)
        require(r.amountMinor > 0 && r.currency == "MYR")
        require(r.recipient.id.isNotBlank() && r.recipient.name.isNotBlank())
        require(r.transactionReference.isNotBlank() && r.disclosureVersion.isNotBlank())
        // Fee may be absent or between zero and the full amount inclusive.
        val fee = r.feeMinor
        require(fee == null || fee in 0..r.amountMinor)
        val net = r.netMinor
        // A net value needs a fee and must equal amount minus fee: amount 1000 with fee 30
        // requires net 970.
        require(net == null || (fee != null && net == r.amountMinor - fee))
        val received = r.receivedAt
        val created = r.createdAt
        // Paid and refunded records need a gateway reference and a receipt time no earlier than
        // createdAt; all other statuses must have no receipt time.
        when (r.status) {
            ContributionStatus.SUCCESS, ContributionStatus.REFUNDED ->
                require(
                    received != null &&
                        received >= created &&
                        !r.gatewayReference.isNullOrBlank(),
                )
            else -> require(received == null)
        }
        if (r.status == ContributionStatus.REFUNDED) {
            require(!r.refundReference.isNullOrBlank())
        }
    }

    /**
     * Throws unless verified can follow old: fixed fields match, paid facts carry over, and the
     * status move is in the allowed set.
     */
    fun validateSuccessor(old: ContributionRecord, verified: ContributionRecord) {
        validate(old)
        validate(verified)
        require(
            old.contributionType == verified.contributionType &&
                old.recipient == verified.recipient &&
                old.transactionReference == verified.transactionReference &&
                old.amountMinor == verified.amountMinor &&
                old.currency == verified.currency &&
                old.createdAt == verified.createdAt &&
                old.disclosureVersion == verified.disclosureVersion,
        )
        // Paid-fact identity is immutable: once set, gateway, gateway reference
        // and receipt time must carry over unchanged.
        require(old.gateway == verified.gateway)
        // A null reference on old lets verified supply one, as when a PENDING record becomes
        // SUCCESS.
        require(old.gatewayReference == null || old.gatewayReference == verified.gatewayReference)
        require(old.receivedAt == null || old.receivedAt == verified.receivedAt)
        // PENDING may stay or settle to SUCCESS, FAILED or CANCELLED; SUCCESS may become REFUNDED;
        // all other statuses must repeat unchanged, so old SUCCESS with verified PENDING throws.
        val allowed = when (old.status) {
            ContributionStatus.PENDING -> setOf(
                ContributionStatus.PENDING,
                ContributionStatus.SUCCESS,
                ContributionStatus.FAILED,
                ContributionStatus.CANCELLED,
            )
            ContributionStatus.SUCCESS -> setOf(ContributionStatus.SUCCESS, ContributionStatus.REFUNDED)
            else -> setOf(old.status)
        }
        // Only forward status transitions are accepted from the verified record.
        require(verified.status in allowed) {
            "Out-of-order state requires authoritative backend audit resolution"
        }
    }
}
