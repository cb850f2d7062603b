/*
 * Opens the payment receipt from a coroutine. It passes the payment client, activity, language,
 * busy and error state holders, a session and the receipt metadata to presentReceipt, with the
 * final argument fixed to false.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.ReceiptMetadata
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient

import kotlinx.coroutines.CoroutineScope

internal class SupportReceiptPresenter(
    private val session: PaymentSession,
    private val value: ReceiptMetadata,
    private val activeSessionDelegate: MutableState<PaymentSession?>,
    private val client: ToyyibPayPaymentClient,
    private val activity: MainActivity,
    private val language: UiLanguage,
    private val paymentBusyDelegate: MutableState<Boolean>,
    private val paymentErrorDelegate: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * activeSessionDelegate is read when invoke runs, not when the presenter is built. A session
     * set in between is therefore the one presented, and the constructor session is used only when
     * the state holds null.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Prefer the currently active session, falling back to the one this receipt was opened with
        presentReceipt(
            client,
            activity,
            language,
            paymentBusyDelegate,
            paymentErrorDelegate,
            activeSessionDelegate.value ?: session,
            value,
            false,
        )
    }
}
