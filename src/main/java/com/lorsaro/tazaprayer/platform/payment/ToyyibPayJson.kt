/*
 * Converts between payment-server JSON and app models, with strict checks. `config` parses server
 * settings into `PaymentServerConfig`, `createBody` builds the request that opens a payment, and
 * `result` parses a payment response into `PaymentResult`, calling `receipt` for any attached
 * receipt. A field that is absent or of the wrong type throws `JSONException`, and a value that
 * breaks a rule throws `IllegalArgumentException`. `allowTestMode` is passed through each parser,
 * so sandbox data is disabled or rejected unless the caller permits it.
 */
package com.lorsaro.tazaprayer.platform.payment

import com.lorsaro.tazaprayer.core.model.ContributionRecord
import com.lorsaro.tazaprayer.core.model.ContributionStatus
import com.lorsaro.tazaprayer.core.model.ContributionType
import com.lorsaro.tazaprayer.core.model.RecipientSnapshot
import com.lorsaro.tazaprayer.feature.support.PaymentPreparation
import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

object ToyyibPayJson {
    // Null and blank values are both treated as absent.
    @Throws(JSONException::class)
    private fun nullableString(value: JSONObject, name: String): String? =
        if (value.isNull(name)) {
            null
        } else {
            value.getString(name).takeUnless { it.isBlank() }
        }

    fun config(json: JSONObject, allowTestMode: Boolean): PaymentServerConfig {
        // Provider, currency and disclosure version must equal these fixed strings exactly.
        require(json.getString("provider") == "TOYYIBPAY")
        require(json.getString("currency") == "MYR")
        require(json.getString("disclosure_version") == "support-v3-toyyibpay-hibah-2026-09-29")
        val mode = json.getString("mode")
        val testMode = json.getBoolean("test_mode")
        // `mode` and `test_mode` must agree: "sandbox" needs `test_mode` true and "live" needs it
        // false, so "live" with true fails.
        require(mode in setOf("sandbox", "live") && testMode == (mode == "sandbox"))
        val receiptsEnabled = json.getBoolean("receipts_enabled")
        val receiptEmailEnabled = json.getBoolean("receipt_email_enabled")
        val taxDeductibleReceiptsEnabled = json.getBoolean("tax_deductible_receipts_enabled")
        // Receipts must be on and tax-deductible receipts off, while the receipt email flag may
        // take either value.
        require(receiptsEnabled && !taxDeductibleReceiptsEnabled)
        val items = json.getJSONArray("purposes")
        val purposes = buildMap {
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                // `valueOf` throws `IllegalArgumentException` for a purpose name that is not a
                // `ContributionType`.
                val purpose = ContributionType.valueOf(item.getString("purpose"))
                // A purpose listed twice is rejected instead of overwriting the earlier entry.
                require(purpose !in this)
                val recipientJson = item.getJSONObject("recipient")
                // A purpose is enabled only if the server enables it and, in sandbox, the caller
                // allows test mode; enabled true with `test_mode` true and `allowTestMode` false
                // gives a disabled purpose.
                put(
                    purpose,
                    PaymentPurposeConfig(
                        purpose,
                        item.getBoolean("enabled") && (!testMode || allowTestMode),
                        RecipientSnapshot(
                            recipientJson.getString("id"),
                            recipientJson.getString("name"),
                            nullableString(recipientJson, "entity"),
                        ),
                    ),
                )
            }
        }
        // With the duplicate check, this makes the array list every `ContributionType` exactly
        // once.
        require(purposes.keys == ContributionType.entries.toSet())
        return PaymentServerConfig(
            mode = mode,
            testMode = testMode,
            liveCollectionEnabled = json.getBoolean("live_collection_enabled"),
            receiptsEnabled = receiptsEnabled,
            receiptEmailEnabled = receiptEmailEnabled,
            taxDeductibleReceiptsEnabled = taxDeductibleReceiptsEnabled,
            purposes = purposes,
            paypalPurposes = paypalPurposes(json, testMode, allowTestMode),
        )
    }

    // Purposes of the first enabled PayPal gateway; none in test mode unless test mode is allowed.
    private fun paypalPurposes(json: JSONObject, testMode: Boolean, allowTestMode: Boolean): Set<ContributionType> {
        // Matches the disabling applied to ordinary purposes in sandbox.
        if (testMode && !allowTestMode) return emptySet()
        val gateways = json.optJSONArray("gateways") ?: return emptySet()
        for (index in 0 until gateways.length()) {
            val item = gateways.optJSONObject(index)
            // Unlike `config`, this uses opt getters, so malformed or non-PayPal entries are
            // skipped rather than throwing.
            if (item == null || item.optString("gateway") != "PAYPAL" || !item.optBoolean("enabled", false)) continue
            // The first enabled PayPal gateway decides the result; if it has no purposes object,
            // the result is empty and later gateways are not examined.
            val purposes = item.optJSONObject("purposes") ?: return emptySet()
            // A type is included only when its name maps to true, so missing or non-boolean values
            // count as false.
            return ContributionType.entries.filter { purposes.optBoolean(it.name, false) }.toSet()
        }
        return emptySet()
    }

    /**
     * The amount is sent in minor units, and the `gateway` key is added only for PayPal sessions.
     */
    fun createBody(session: PaymentSession) = JSONObject()
        .put("purpose", session.type.name)
        .put("amount_minor", session.amountMinor)
        .put("currency", "MYR")
        .put("locale", session.locale)
        .put("disclosure_version", "support-v3-toyyibpay-hibah-2026-09-29")
        .put("contributor", JSONObject().put("name", session.contributorName).put("email", session.contributorEmail))
        .apply { if (session.gateway == "PAYPAL") put("gateway", "PAYPAL") }

    @Throws(JSONException::class)
    fun receipt(value: JSONObject, expectedType: ContributionType, expectedReference: String): ReceiptMetadata {
        val purpose = ContributionType.valueOf(value.getString("purpose"))
        require(purpose == expectedType)
        val number = value.getString("receipt_number")
        // The prefix follows the purpose: "OPS" for `OPERATIONAL_DONATION` and "HIBAH" for any
        // other type, as in TAZA-OPS-12345678-0123456789AB.
        require(
            Regex(
                "TAZA-${if (purpose == ContributionType.OPERATIONAL_DONATION) "OPS" else "HIBAH"}-[0-9]{8}-[A-F0-9]{12}",
            ).matches(number),
        )
        val path = value.getString("download_path")
        // The download path must name exactly this contribution's reference.
        require(path == "/v1/contributions/$expectedReference/receipt")
        // The document hash must be 64 lowercase hex characters, and the delivery state one of
        // five fixed values.
        require(Regex("[a-f0-9]{64}").matches(value.getString("document_hash")))
        require(value.getString("email_delivery_state") in setOf("PENDING", "SENDING", "SENT", "FAILED", "DISABLED"))
        // `Instant.parse` throws `DateTimeParseException` if `generated_at` is not an ISO-8601
        // instant.
        return ReceiptMetadata(
            receiptNumber = number,
            purpose = purpose,
            generatedAt = Instant.parse(value.getString("generated_at")),
            documentVersion = value.getString("document_version"),
            documentHash = value.getString("document_hash"),
            emailDeliveryState = value.getString("email_delivery_state"),
            downloadPath = path,
        )
    }

    fun result(
        json: JSONObject,
        expectedType: ContributionType,
        expectedAmount: Long,
        allowTestMode: Boolean,
        expectedGateway: String = "TOYYIBPAY",
    ): PaymentResult {
        val mode = json.getString("mode")
        // "live" is always accepted; "sandbox" is accepted only when the caller allows test mode.
        require(mode == "live" || (allowTestMode && mode == "sandbox"))
        val value = json.getJSONObject("record")
        // The fee and net fields use `isNull`, so an absent key or JSON null gives null, while a
        // present value must be a number.
        val record = ContributionRecord(
            contributionType = ContributionType.valueOf(value.getString("contribution_type")),
            ledgerCategory = ContributionType.valueOf(value.getString("ledger_category")),
            amountMinor = value.getLong("amount_minor"),
            currency = value.getString("currency"),
            createdAt = Instant.parse(value.getString("created_at")),
            receivedAt = nullableString(value, "received_at")?.let(Instant::parse),
            transactionReference = value.getString("transaction_reference"),
            gatewayReference = nullableString(value, "gateway_reference"),
            recipient = RecipientSnapshot(
                value.getString("recipient_id"),
                value.getString("recipient_name"),
                nullableString(value, "recipient_entity"),
            ),
            status = ContributionStatus.valueOf(value.getString("status")),
            gateway = value.getString("gateway"),
            feeMinor = if (value.isNull("fee_minor")) null else value.getLong("fee_minor"),
            netMinor = if (value.isNull("net_minor")) null else value.getLong("net_minor"),
            disclosureVersion = value.getString("disclosure_version"),
            refundReference = nullableString(value, "refund_reference"),
        )
        // The record is validated before the checkout URL or receipt is read, so those are parsed
        // only for an accepted record.
        PaymentPreparation.validateRecord(expectedType, expectedAmount, record, expectedGateway)
        // A null or blank `checkout_url` gives no checkout URL; otherwise the URL is checked for
        // the same gateway and test-mode setting.
        val checkout = nullableString(json, "checkout_url")?.let { PaymentPreparation.checkoutUrl(it, allowTestMode, expectedGateway) }
        val receiptValue = when { json.isNull("receipt") -> null; else -> json.getJSONObject("receipt") }
        // The receipt is checked against the record's own type and transaction reference.
        val receipt = receiptValue?.let { receipt(it, record.contributionType, record.transactionReference) }
        // Only a SUCCESS record may carry a receipt; any other status with a receipt fails.
        require(record.status == ContributionStatus.SUCCESS || receipt == null)
        return PaymentResult(
            record = record,
            creationState = json.getString("creation_state"),
            checkoutUrl = checkout,
            mode = mode,
            receipt = receipt,
        )
    }
}
