/*
 * Keeps at most one active payment session as a JSON string under a single key in private shared
 * preferences. begin checks the inputs, creates two random tokens and saves the session.
 * withResult adds the gateway reference and checkout URL and saves again. load reads the JSON and
 * checks it again, deleting the entry when it fails, and clear removes it. Every write uses a
 * synchronous commit, and a failed write in begin or withResult throws instead of returning an
 * unsaved session.
 */
package com.lorsaro.tazaprayer.platform.payment

import android.content.Context

import com.lorsaro.tazaprayer.core.model.ContributionType
import com.lorsaro.tazaprayer.feature.support.PaymentPreparation

import org.json.JSONObject

internal class PaymentSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("payment_recovery", Context.MODE_PRIVATE)
    private val key = "active_session"

    fun begin(
        type: ContributionType,
        amountMinor: Long,
        locale: String,
        contributorName: String,
        contributorEmail: String,
        gateway: String = "TOYYIBPAY",
    ): PaymentSession {
        // load maps any other stored locale to "en", so accepting only these two here keeps a
        // saved session unchanged when it is read back.
        require(locale == "ms" || locale == "en")
        require(gateway in PaymentPreparation.GATEWAYS)
        // A null result from the PaymentPreparation helper aborts with IllegalArgumentException,
        // and the helper's returned value, not the raw argument, is stored.
        val name = requireNotNull(PaymentPreparation.contributorName(contributorName))
        val email = requireNotNull(PaymentPreparation.contributorEmail(contributorEmail))
        // The two tokens are drawn separately, and load later requires each to be exactly 64
        // lowercase hex characters.
        val session = PaymentSession(
            type = type,
            amountMinor = amountMinor,
            locale = locale,
            contributorName = name,
            contributorEmail = email,
            recoveryToken = PaymentPreparation.randomToken(),
            idempotencyKey = PaymentPreparation.randomToken(),
            gateway = gateway,
        )
        check(save(session))
        return session
    }

    fun load(): PaymentSession? {
        // No stored key means no session, and storage is left untouched.
        val serialized = preferences.getString(key, null) ?: return null
        // Any exception here is caught, including a bad JSON string, a missing field, an unknown
        // enum name or a failed require below.
        return runCatching {
            val value = JSONObject(serialized)
            // Empty reference and checkout_url strings, written by save for null, come back as
            // null; a missing gateway defaults to TOYYIBPAY but must still pass the GATEWAYS
            // check.
            PaymentSession(
                type = ContributionType.valueOf(value.getString("type")),
                amountMinor = value.getLong("amount_minor"),
                locale = value.optString("locale", "en").takeIf { it == "ms" || it == "en" } ?: "en",
                contributorName = value.getString("contributor_name"),
                contributorEmail = value.getString("contributor_email"),
                recoveryToken = value.getString("recovery_token"),
                idempotencyKey = value.getString("idempotency_key"),
                reference = value.optString("reference").takeUnless { it.isBlank() },
                checkoutUrl = value.optString("checkout_url").takeUnless { it.isBlank() },
                gateway = value.optString("gateway", "TOYYIBPAY"),
            ).also {
                require(it.gateway in PaymentPreparation.GATEWAYS)
                require(
                    it.amountMinor > 0 &&
                        it.contributorName.isNotBlank() &&
                        it.contributorEmail.isNotBlank(),
                )
                // For example, a 63-character or uppercase-hex token fails here, and the whole
                // session is discarded.
                require(TOKEN.matches(it.recoveryToken) && TOKEN.matches(it.idempotencyKey))
                // Null is allowed because begin saves a session before any gateway reference
                // exists.
                require(it.reference == null || REFERENCE.matches(it.reference))
            }
        }.getOrElse {
            // Stored session is unreadable or invalid; drop it.
            preferences.edit().remove(key).commit()
            null
        }
    }

    /**
     * The reference is always taken from the result, while the checkout URL keeps its earlier
     * value when the result has none.
     */
    fun withResult(session: PaymentSession, result: PaymentResult): PaymentSession =
        session.copy(
            reference = result.record.transactionReference,
            checkoutUrl = result.checkoutUrl ?: session.checkoutUrl,
        ).also { check(save(it)) }

    /**
     * Returns whether the synchronous removal was written.
     */
    fun clear(): Boolean = preferences.edit().remove(key).commit()

    /**
     * Null fields are written as empty strings so that load's blank check turns them back into
     * null.
     */
    private fun save(session: PaymentSession): Boolean =
        preferences.edit()
            .putString(
                key,
                JSONObject()
                    .put("type", session.type.name)
                    .put("amount_minor", session.amountMinor)
                    .put("locale", session.locale)
                    .put("contributor_name", session.contributorName)
                    .put("contributor_email", session.contributorEmail)
                    .put("recovery_token", session.recoveryToken)
                    .put("idempotency_key", session.idempotencyKey)
                    .put("reference", session.reference.orEmpty())
                    .put("checkout_url", session.checkoutUrl.orEmpty())
                    .put("gateway", session.gateway)
                    .toString(),
            )
            .commit()

    private companion object {
        private val TOKEN = Regex("^[a-f0-9]{64}$")
        private val REFERENCE = Regex("^tp_[a-f0-9]{24}$")
    }
}
