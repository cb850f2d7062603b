/*
 * Chooses a session and passes it, the given result and the shared busy, error and result states
 * to retryReceiptEmail. Unlike the recovery helpers, it needs neither the store nor the activity.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.platform.payment.PaymentResult
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient

/**
 * Retries the receipt e-mail for the active session, falling back to
 * [fallbackSession] when no session is active.
 */
internal suspend fun retryReceiptEmailForActiveSession(
    fallbackSession: PaymentSession?,
    result: PaymentResult,
    activeSession: MutableState<PaymentSession?>,
    client: ToyyibPayPaymentClient,
    paymentBusy: MutableState<Boolean>,
    paymentError: MutableState<String?>,
    paymentResult: MutableState<PaymentResult?>,
    lang: UiLanguage,
) {
    // The active session comes first. fallbackSession is nullable, so session can reach
    // retryReceiptEmail as null when neither is set.
    val session = activeSession.value ?: fallbackSession
    retryReceiptEmail(
        client = client,
        paymentBusy = paymentBusy,
        paymentError = paymentError,
        paymentResult = paymentResult,
        lang = lang,
        session = session,
        result = result,
    )
}
