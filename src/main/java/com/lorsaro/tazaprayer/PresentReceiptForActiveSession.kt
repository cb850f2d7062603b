/*
 * Chooses which session's receipt to show and hands it, with the metadata, language and shared
 * busy and error states, to presentReceipt with a fixed trailing true.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.ReceiptMetadata
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient

/**
 * Presents the receipt for the active session, falling back to [fallbackSession]
 * when no session is active.
 */
internal suspend fun presentReceiptForActiveSession(
    fallbackSession: PaymentSession?,
    metadata: ReceiptMetadata,
    activeSession: MutableState<PaymentSession?>,
    client: ToyyibPayPaymentClient,
    activity: MainActivity,
    lang: UiLanguage,
    paymentBusy: MutableState<Boolean>,
    paymentError: MutableState<String?>,
) {
    // A session already held in activeSession takes precedence. Both sources are nullable, so
    // presentReceipt receives null when neither is set.
    val session = activeSession.value ?: fallbackSession
    presentReceipt(client, activity, lang, paymentBusy, paymentError, session, metadata, true)
}
