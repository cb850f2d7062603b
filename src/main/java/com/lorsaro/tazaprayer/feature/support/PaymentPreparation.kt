/*
 * Normalizes checkout inputs and checks gateway data against fixed rules. Amount, name and email
 * parsers return null on rejection, while apiOrigin, checkoutUrl and validateRecord throw through
 * require, and a malformed URI throws from the URI constructor. Amounts are minor units limited to
 * 100..100_000 both on input and on a record, and ToyyibPay is the default gateway.
 */
package com.lorsaro.tazaprayer.feature.support

import com.lorsaro.tazaprayer.core.model.ContributionRecord
import com.lorsaro.tazaprayer.core.model.ContributionStatus
import com.lorsaro.tazaprayer.core.model.ContributionType
import java.math.BigDecimal
import java.net.URI
import java.security.SecureRandom

internal object PaymentPreparation {
    const val GATEWAY_PAYPAL = "PAYPAL"
    const val GATEWAY_TOYYIBPAY = "TOYYIBPAY"
    val GATEWAYS = setOf(GATEWAY_TOYYIBPAY, GATEWAY_PAYPAL)
    const val DISCLOSURE_VERSION = "support-v3-toyyibpay-hibah-2026-09-29"

    /**
     * Accepts up to four integer digits and up to two decimals, then shifts two places: "12.5"
     * gives 1250 and "1000" gives 100000, while "0.99" gives 99 and is rejected as below 100.
     */
    fun amountMinor(text: String): Long? = text.trim()
        .takeIf { it.matches(Regex("[0-9]{1,4}(\\.[0-9]{1,2})?")) }
        ?.runCatching { BigDecimal(this).movePointRight(2).longValueExact() }
        ?.getOrNull()
        ?.takeIf { it in 100..100_000 }

    /**
     * Collapses whitespace runs, tabs and newlines included, to single spaces before the length
     * check, so "  Ali \t Bakar " becomes "Ali Bakar"; control characters outside \s still cause
     * rejection.
     */
    fun contributorName(value: String): String? {
        val normalized = value.trim().replace(Regex("\\s+"), " ")
        return normalized.takeIf {
            it.length in 2..120 && it.none(Char::isISOControl)
        }
    }

    /**
     * Lowercases and requires exactly one @ with a dot somewhere after it and no whitespace
     * anywhere.
     */
    fun contributorEmail(value: String): String? {
        val normalized = value.trim().lowercase()
        return normalized.takeIf {
            it.length in 3..254 &&
                it.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
        }
    }

    fun randomToken(): String {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        // Masking with 0xff keeps negative bytes at two hex digits, so the token is always 64
        // lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Accepts only a bare https origin: a host, no credentials, query or fragment, and an empty or
     * "/" path.
     */
    fun apiOrigin(value: String): String {
        val uri = URI(value.trim())
        require(
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.query == null &&
                uri.fragment == null &&
                (uri.path.isNullOrBlank() || uri.path == "/")
        )
        // Returns the trimmed input rather than a rebuilt URI, with trailing slashes removed.
        return value.trim().trimEnd('/')
    }

    /**
     * Value is not trimmed and is returned unchanged once it passes; hosts must match exactly, and
     * test hosts count only when allowTestMode is true.
     */
    fun checkoutUrl(
        value: String,
        allowTestMode: Boolean,
        gateway: String = GATEWAY_TOYYIBPAY,
    ): String {
        val uri = URI(value)
        if (gateway == GATEWAY_PAYPAL) {
            val allowed = uri.host == "www.paypal.com" ||
                (allowTestMode && uri.host == "www.sandbox.paypal.com")
            // The PayPal check permits a query string but requires a path other than "/".
            require(
                uri.scheme == "https" && allowed && uri.userInfo == null &&
                    uri.fragment == null && !uri.path.isNullOrBlank() && uri.path != "/",
            )
            return value
        }
        // Any gateway other than the two constants fails here.
        require(gateway == GATEWAY_TOYYIBPAY)
        val allowed = uri.host == "toyyibpay.com" ||
            (allowTestMode && uri.host == "dev.toyyibpay.com")
        require(
            uri.scheme == "https" && allowed && uri.userInfo == null &&
                uri.fragment == null && uri.query == null &&
                !uri.path.isNullOrBlank() && uri.path != "/",
        )
        return value
    }

    /**
     * Throws if the record differs from the expected type, amount or gateway, is not in MYR, has a
     * transactionReference other than "tp_" plus 24 lowercase hex characters, or carries another
     * disclosure version.
     */
    fun validateRecord(
        expectedType: ContributionType,
        expectedAmount: Long,
        record: ContributionRecord,
        expectedGateway: String = GATEWAY_TOYYIBPAY,
    ) {
        require(
            record.contributionType == expectedType &&
                record.ledgerCategory == expectedType &&
                record.amountMinor == expectedAmount &&
                record.amountMinor in 100..100_000 &&
                record.currency == "MYR" &&
                expectedGateway in GATEWAYS &&
                record.gateway == expectedGateway &&
                record.transactionReference.matches(Regex("tp_[a-f0-9]{24}")) &&
                record.disclosureVersion == DISCLOSURE_VERSION &&
                record.recipient.id.isNotBlank() &&
                record.recipient.name.isNotBlank(),
        )
        // SUCCESS needs a receipt time and gateway reference; REFUNDED may have a receipt time or
        // not, while every other status must have none.
        if (record.status == ContributionStatus.SUCCESS) {
            require(record.receivedAt != null && !record.gatewayReference.isNullOrBlank())
        } else {
            require(record.status == ContributionStatus.REFUNDED || record.receivedAt == null)
        }
    }
}
