/*
 * Result of a checkout check: either eligible, carrying the type, recipient and disclosure
 * version, or disabled with a reason.
 */
package com.lorsaro.tazaprayer.core.model

sealed interface CheckoutAvailability {
    data class Eligible(
        val type: ContributionType,
        val recipient: RecipientSnapshot,
        val disclosureVersion: String,
    ) : CheckoutAvailability

    data class Disabled(val reason: String) : CheckoutAvailability
}
