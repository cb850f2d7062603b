/*
 * Chooses which session to recover, then forwards it to recover. It also passes the client, store,
 * activity and the shared busy, error, terminal-error, active-session and result states.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.platform.payment.PaymentResult
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.PaymentSessionStore
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient

/**
 * Recovers the active session, falling back to [fallbackSession] when no
 * session is active.
 */
internal suspend fun recoverActiveSession(
    fallbackSession: PaymentSession,
    activeSession: MutableState<PaymentSession?>,
    client: ToyyibPayPaymentClient,
    store: PaymentSessionStore,
    activity: MainActivity,
    paymentBusy: MutableState<Boolean>,
    paymentError: MutableState<String?>,
    paymentErrorTerminal: MutableState<Boolean>,
    paymentResult: MutableState<PaymentResult?>,
    lang: UiLanguage,
) {
    // fallbackSession is non-null, so session is never null here. activeSession is read once at
    // call time, so later changes to it inside recover do not alter this choice.
    val session = activeSession.value ?: fallbackSession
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
