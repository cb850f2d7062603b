/*
 * Treats an error as terminal when it is a PaymentServiceException whose message is one of a fixed
 * set of codes.
 */
package com.lorsaro.tazaprayer.platform.payment

object PaymentRecoveryErrors {
    val TERMINAL_CODES = setOf(
        "not_found",
        "unknown_reference",
        "invalid_recovery_token",
        "idempotency_conflict",
        "disclosure_changed",
    )

    /**
     * Only an exact match on the whole message counts, so any other exception type, or a null or
     * different message, gives false.
     */
    fun isTerminal(error: Throwable): Boolean =
        error is PaymentServiceException && error.message in TERMINAL_CODES
}
