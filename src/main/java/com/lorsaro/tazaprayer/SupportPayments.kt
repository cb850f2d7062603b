/*
 * Suspend helpers that each run one payment client call and report it through Compose states the
 * caller owns. Each clears the shared error, raises the busy flag around the call, catches the
 * call's failure with runCatching and turns it into a bilingual message through paymentErrorText.
 * recover also moves the active session and the shown result forward, and may open the checkout in
 * the browser. presentReceipt turns receipt bytes into a saved file and a view or share intent,
 * and retryReceiptEmail replaces the shown result with the backend's answer.
 */
package com.lorsaro.tazaprayer

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.model.ContributionStatus
import com.lorsaro.tazaprayer.feature.support.SupportRules
import com.lorsaro.tazaprayer.platform.payment.PaymentNotConfiguredException
import com.lorsaro.tazaprayer.platform.payment.PaymentRecoveryErrors
import com.lorsaro.tazaprayer.platform.payment.PaymentResult
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.PaymentSessionStore
import com.lorsaro.tazaprayer.platform.payment.ReceiptMetadata
import com.lorsaro.tazaprayer.platform.payment.ReceiptSharing
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The message shown for a failed payment call; [fallback] covers every error without its own. */
internal fun paymentErrorText(
    error: Throwable,
    lang: UiLanguage,
    fallback: String = lang.copy("Perkhidmatan pembayaran tidak dapat dihubungi. Sila cuba lagi.", "Couldn't reach the payment service. Please try again."),
): String = when {
    // Checked before the terminal test, so a build without payment setup gets its own message even
    // when the error would also count as terminal.
    error is PaymentNotConfiguredException ->
        lang.copy("Pembayaran belum disediakan untuk binaan ini.", "Payments aren't set up yet for this build.")
    // Uses the same test recover uses to drop a session, so this text appears exactly when the
    // session has just been discarded.
    PaymentRecoveryErrors.isTerminal(error) ->
        lang.copy("Sesi pembayaran ini tidak lagi sah. Sila mulakan semula.", "This payment session is no longer valid. Please start again.")
    else -> fallback
}

private fun noSessionText(lang: UiLanguage) =
    lang.copy("Tiada sesi pembayaran pada peranti ini.", "There is no payment session on this device.")

/**
 * Creates the session's contribution when it has no reference yet (the idempotency key makes a
 * repeat answer the same one), otherwise recovers it by reference. The store keeps the result's
 * reference and checkout URL. A terminal error drops the session. With [openCheckout], a pending
 * contribution's checkout opens in the browser.
 */
internal suspend fun recover(
    client: ToyyibPayPaymentClient,
    store: PaymentSessionStore,
    activity: MainActivity,
    paymentBusy: MutableState<Boolean>,
    paymentError: MutableState<String?>,
    paymentErrorTerminal: MutableState<Boolean>,
    activeSession: MutableState<PaymentSession?>,
    paymentResult: MutableState<PaymentResult?>,
    lang: UiLanguage,
    session: PaymentSession,
    openCheckout: Boolean = false,
) {
    // Resets the shared states before the call, so a stale error or terminal flag from an earlier
    // attempt doesn't stay on screen while this one runs.
    paymentBusy.value = true
    paymentError.value = null
    paymentErrorTerminal.value = false
    val outcome = runCatching {
        // A session without a reference has never been created on the backend, so it is created; a
        // session with a reference is looked up again by that reference.
        val result = if (session.reference == null) client.create(session) else client.recover(session)
        // A record that replaces the one shown keeps its identity and only moves forward.
        paymentResult.value?.record?.takeIf { it.transactionReference == result.record.transactionReference }
            ?.let { SupportRules.validateSuccessor(it, result.record) }
        // The store update runs inside runCatching, so a store failure is reported like a backend
        // failure and leaves the shown states untouched; withResult returns the updated session
        // that becomes active.
        result to store.withResult(session, result)
    }
    // Cleared before either branch, so the buttons are enabled again whatever the outcome.
    paymentBusy.value = false
    outcome.onSuccess { (result, saved) ->
        activeSession.value = saved
        paymentResult.value = result
        val checkout = saved.checkoutUrl
        // The checkout opens only when it was asked for, a URL was kept and the contribution is
        // still pending; a paid, failed or cancelled one never reopens the browser.
        if (openCheckout && checkout != null && result.record.status == ContributionStatus.PENDING) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkout)))
        }
    }.onFailure { error ->
        val terminal = PaymentRecoveryErrors.isTerminal(error)
        paymentErrorTerminal.value = terminal
        if (terminal) {
            // A terminal error empties the store and the active session, so the next composition
            // shows the contribution form instead of a session that can't be recovered.
            store.clear()
            activeSession.value = null
        }
        paymentError.value = paymentErrorText(error, lang)
    }
}

/** Downloads and saves the receipt PDF, then opens it, or with [share] offers it to share. */
internal suspend fun presentReceipt(
    client: ToyyibPayPaymentClient,
    activity: MainActivity,
    lang: UiLanguage,
    paymentBusy: MutableState<Boolean>,
    paymentError: MutableState<String?>,
    session: PaymentSession?,
    metadata: ReceiptMetadata,
    share: Boolean,
) {
    paymentError.value = null
    // Without a session there is nothing to fetch, so the message is set and the busy flag is
    // never raised.
    if (session == null) {
        paymentError.value = noSessionText(lang)
        return
    }
    paymentBusy.value = true
    val outcome = runCatching {
        val bytes = client.receipt(session, metadata)
        // The file write runs on the IO dispatcher while the download runs on the caller's
        // context; a failure in either ends up in the same outcome.
        withContext(Dispatchers.IO) { ReceiptSharing.save(activity, metadata.receiptNumber, bytes) }
    }
    paymentBusy.value = false
    // The saved file is handed to another app, through ReceiptSharing's share intent with a
    // localized title or through its view intent.
    outcome.onSuccess { file ->
        activity.startActivity(
            if (share) {
                ReceiptSharing.shareIntent(activity, file, lang.copy("Kongsi resit", "Share receipt"))
            } else {
                ReceiptSharing.viewIntent(activity, file)
            },
        )
    }.onFailure { error ->
        paymentError.value = paymentErrorText(
            error,
            lang,
            lang.copy("Resit tidak dapat dimuat turun. Sila cuba lagi.", "Couldn't download the receipt. Please try again."),
        )
    }
}

/** Asks the backend to send the receipt e-mail again and shows the result it answers with. */
internal suspend fun retryReceiptEmail(
    client: ToyyibPayPaymentClient,
    paymentBusy: MutableState<Boolean>,
    paymentError: MutableState<String?>,
    paymentResult: MutableState<PaymentResult?>,
    lang: UiLanguage,
    session: PaymentSession?,
    result: PaymentResult,
) {
    paymentError.value = null
    if (session == null) {
        paymentError.value = noSessionText(lang)
        return
    }
    paymentBusy.value = true
    // The resend uses the transaction reference of the result passed in, not whatever
    // paymentResult holds at that moment.
    val outcome = runCatching { client.retryReceiptEmail(session, result.record.transactionReference) }
    paymentBusy.value = false
    // On success the backend's answer replaces the shown result, so the receipt's e-mail state
    // updates on screen.
    outcome.onSuccess { paymentResult.value = it }.onFailure { error ->
        paymentError.value = paymentErrorText(
            error,
            lang,
            lang.copy("E-mel resit tidak dapat dihantar semula. Sila cuba lagi.", "Couldn't resend the receipt e-mail. Please try again."),
        )
    }
}
