/*
 * Forwards the given session to recover with the same shared UI states as recoverActiveSession. It
 * does not consult activeSession to pick which session to use.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.platform.payment.PaymentResult
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.PaymentSessionStore
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient

/**
 * Recovers the given session, leaving the final flag of [recover] at its default.
 */
internal suspend fun recoverSession(
    session: PaymentSession,
    client: ToyyibPayPaymentClient,
    store: PaymentSessionStore,
    activity: MainActivity,
    paymentBusy: MutableState<Boolean>,
    paymentError: MutableState<String?>,
    paymentErrorTerminal: MutableState<Boolean>,
    activeSession: MutableState<PaymentSession?>,
    paymentResult: MutableState<PaymentResult?>,
    lang: UiLanguage,
) {
    // Positional arguments move session from this function's first parameter to recover's last
    // supplied one. Omitting the trailing flag is what separates this call from
    // recoverCreatedSession.
    recover(
        client,
        store,
        activity,
        paymentBusy,
        paymentError,
        paymentErrorTerminal,
        activeSession,
        paymentResult,
        lang,
        session,
    )
}
