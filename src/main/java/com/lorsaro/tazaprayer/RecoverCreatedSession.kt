/*
 * Forwards a newly created session to recover with the same shared states as the other recovery
 * helpers. It differs from recoverSession only in passing an explicit trailing true.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.platform.payment.PaymentResult
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.PaymentSessionStore
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient

/**
 * Recovers a freshly created session, passing `true` for the final flag of [recover].
 */
internal suspend fun recoverCreatedSession(
    created: PaymentSession,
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
    // The call is positional, so it must follow recover's parameter order, with the session after
    // lang rather than first. paymentBusy and paymentErrorTerminal are both MutableState<Boolean>,
    // so swapping them would still compile.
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
        created,
        true,
    )
}
