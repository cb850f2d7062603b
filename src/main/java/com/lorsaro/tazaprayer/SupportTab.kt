/*
 * Builds the Support page: a contribution card that moves from a loading or error notice to a
 * choice form, then a review step, then a session view with status, checkout and receipt actions,
 * followed by the contact and crash report cards. SupportTab owns the client, the session store
 * and the payment MutableStates, and passes the same instances to every section and helper. A
 * change any helper makes to busy, error, session or result therefore recomposes whichever section
 * is showing. An active session always takes precedence over the form; it is loaded from the store
 * at start and recovered again whenever activity.resumeEpoch changes.
 */
package com.lorsaro.tazaprayer

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorsaro.tazaprayer.core.designsystem.ContributionChoicePresentation
import com.lorsaro.tazaprayer.core.designsystem.StatusNotice
import com.lorsaro.tazaprayer.core.designsystem.TazaAction
import com.lorsaro.tazaprayer.core.designsystem.TazaCard
import com.lorsaro.tazaprayer.core.designsystem.TazaPage
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.core.model.ContributionStatus
import com.lorsaro.tazaprayer.core.model.ContributionType
import com.lorsaro.tazaprayer.feature.support.PaymentPreparation
import com.lorsaro.tazaprayer.platform.payment.PaymentClients
import com.lorsaro.tazaprayer.platform.payment.PaymentResult
import com.lorsaro.tazaprayer.platform.payment.PaymentServerConfig
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.PaymentSessionStore
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gives a bilingual title for each contribution type; the when is exhaustive, so a new type will
 * not compile until it has a title here.
 */
private fun purposeTitle(type: ContributionType, language: UiLanguage) = when (type) {
    ContributionType.OPERATIONAL_DONATION -> language.copy("Sumbangan operasi", "Operating donation")
    ContributionType.DEVELOPER_HIBAH -> language.copy("Hibah kepada pembangun", "Developer hibah")
}

/**
 * Formats minor units as whole units and two-digit cents: 1050 gives "10.50" and 500 gives "5.00".
 * The same text fills the amount field, so a preset becomes reviewable only if
 * PaymentPreparation.amountMinor accepts it.
 */
private fun amount(minor: Long) = "%d.%02d".format(minor / 100, minor % 100)

/**
 * Adds the currency for display; for example, 2000 gives "RM 20.00".
 */
private fun ringgit(minor: Long) = "RM " + amount(minor)

/** Contributions through the payment backend, the contact form and the crash report. */
@Composable
internal fun SupportTab(activity: MainActivity, language: UiLanguage, snackbar: SnackbarHostState) {
    // One scope serves every payment coroutine in the tab, so a checkout started from the form
    // keeps running after the form is replaced by the session view.
    val scope = rememberCoroutineScope()
    // The client and store are remembered, so recomposition reuses the same instances the helpers
    // were given.
    val client = remember { PaymentClients.factory() }
    val store = remember { PaymentSessionStore(activity) }
    // Loads the server config once per client: null while loading, a failed Result when the call
    // threw, and otherwise the config that drives the form.
    val config = produceState<Result<PaymentServerConfig>?>(null, client) { value = runCatching { client.config() } }.value
    val paymentBusy = remember { mutableStateOf(false) }
    val paymentError = remember { mutableStateOf<String?>(null) }
    val paymentErrorTerminal = remember { mutableStateOf(false) }
    // Seeded from the store only on first composition; later changes go through this state.
    val activeSession = remember { mutableStateOf(store.load()) }
    // Starts empty even when a session was loaded, so the status line appears only after a
    // recovery call returns a result.
    val paymentResult = remember { mutableStateOf<PaymentResult?>(null) }
    // Returning from the checkout (or reopening the app) recovers the stored session.
    LaunchedEffect(activity.resumeEpoch) {
        // Reads the session when the effect starts; with no stored session nothing is called. All
        // shared states are handed over so the recovery can update the page.
        activeSession.value?.let {
            recoverActiveSession(it, activeSession, client, store, activity, paymentBusy, paymentError, paymentErrorTerminal, paymentResult, language)
        }
    }
    TazaPage(language.copy("Sokongan", "Support")) {
        TazaCard(Modifier.testTag("support_contribution")) {
            Text(language.copy("Sumbang kepada TAZA Prayer", "Contribute to TAZA Prayer"), style = MaterialTheme.typography.titleMedium)
            val session = activeSession.value
            val failure = config?.exceptionOrNull()
            // The order matters: a session is shown even when the config failed or is still
            // loading, then a config failure, then the loading text, and only a loaded config
            // reaches the form.
            when {
                session != null -> SessionSection(scope, activity, language, session, client, store, paymentBusy, paymentError, paymentErrorTerminal, activeSession, paymentResult)
                failure != null -> StatusNotice(
                    paymentErrorText(failure, language, language.copy("Sumbangan tidak tersedia buat masa ini.", "Contributions are unavailable right now.")),
                    true,
                )
                config == null -> Text(language.copy("Sedang memuatkan…", "Loading…"))
                else -> ChoiceSection(scope, activity, language, config.getOrThrow(), client, store, paymentBusy, paymentError, paymentErrorTerminal, activeSession, paymentResult)
            }
            // The payment error sits below whichever branch is shown, so a failure raised in the
            // session view stays visible after a terminal error brings the form back.
            paymentError.value?.let { StatusNotice(it, true) }
        }
        ContactSection(activity, language)
    }
}

/**
 * Holds the form for purpose, amount, gateway and contributor details, plus a review step that
 * begins a session. Its remembered fields live only while it is composed, so they reset when a
 * session replaces it and the form later returns.
 */
@Composable
private fun ChoiceSection(
    scope: CoroutineScope,
    activity: MainActivity,
    language: UiLanguage,
    config: PaymentServerConfig,
    client: ToyyibPayPaymentClient,
    store: PaymentSessionStore,
    paymentBusy: MutableState<Boolean>,
    paymentError: MutableState<String?>,
    paymentErrorTerminal: MutableState<Boolean>,
    activeSession: MutableState<PaymentSession?>,
    paymentResult: MutableState<PaymentResult?>,
) {
    var type by remember { mutableStateOf(ContributionType.OPERATIONAL_DONATION) }
    var amountText by remember { mutableStateOf("") }
    var preset by remember { mutableStateOf<Long?>(null) }
    var gateway by remember { mutableStateOf(PaymentPreparation.GATEWAY_TOYYIBPAY) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var reviewing by remember { mutableStateOf(false) }
    // Null whenever PaymentPreparation rejects the text; the message below names the accepted
    // range, RM1.00 to RM1000.00.
    val amountMinor = PaymentPreparation.amountMinor(amountText)
    val gateways = config.gatewaysFor(type)
    // The remembered pick is kept only if this purpose offers it; otherwise the first offered
    // gateway is used, and null means none is offered. The state itself isn't overwritten, so
    // switching to a purpose without the pick and back restores it.
    val chosenGateway = gateway.takeIf { it in gateways } ?: gateways.firstOrNull()
    val choice = ContributionChoicePresentation(
        type = type,
        recipient = config.purposes[type]?.recipient,
        amountText = amountText,
        selectedPresetMinor = preset,
        amountError = if (amountText.isNotBlank() && amountMinor == null) {
            language.copy("Masukkan jumlah antara RM1.00 dan RM1000.00.", "Enter an amount from RM1.00 to RM1000.00.")
        } else null,
        canReview = amountMinor != null && chosenGateway != null &&
            PaymentPreparation.contributorName(name) != null && PaymentPreparation.contributorEmail(email) != null,
        testMode = config.testMode,
        gateways = gateways,
    )
    // Shown on both the form and the review step, because it runs before the review branch
    // returns.
    if (choice.testMode) Text(language.copy("Mod ujian: tiada wang sebenar dikutip.", "Test mode: no real money is collected."), color = MaterialTheme.colorScheme.error)
    // The null checks also smart-cast amountMinor and chosenGateway for the session call below; if
    // either fails, the form shows even when reviewing is true.
    if (reviewing && amountMinor != null && chosenGateway != null) {
        Text(purposeTitle(choice.type, language), style = MaterialTheme.typography.titleSmall)
        // Joins the recipient's name and entity, leaving out whichever one is null.
        choice.recipient?.let { Text(language.copy("Penerima: ", "Recipient: ") + listOfNotNull(it.name, it.entity).joinToString(", ")) }
        Text(ringgit(amountMinor) + " · " + chosenGateway, Modifier.testTag("support_review_amount"))
        // The name and e-mail appear exactly as typed, which is also what goes into the session.
        Text(language.copy("$name · $email. Resit dihantar ke e-mel ini.", "$name · $email. The receipt is sent to this e-mail."), style = MaterialTheme.typography.bodySmall)
        Text(
            language.copy(
                "Sumbangan ini sukarela, tidak membuka sebarang ciri dan tidak layak untuk potongan cukai. Pembayaran dibuka dalam pelayar anda.",
                "This contribution is voluntary, unlocks no feature and is not tax-deductible. Payment opens in your browser.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        TazaAction(language.copy("Teruskan ke pembayaran", "Continue to payment"), "support_checkout", enabled = !paymentBusy.value) {
            scope.launch {
                // Stores the purpose, the amount in minor units, a locale tag ("ms" for BM,
                // otherwise "en"), the details as typed and the chosen gateway. Setting
                // activeSession right after this swaps the form for the session view before the
                // backend call returns.
                val session = store.begin(choice.type, amountMinor, if (language == UiLanguage.BM) "ms" else "en", name, email, chosenGateway)
                activeSession.value = session
                recoverCreatedSession(session, client, store, activity, paymentBusy, paymentError, paymentErrorTerminal, activeSession, paymentResult, language)
            }
        }
        // Returns to the form with every field kept.
        TextButton({ reviewing = false }) { Text(language.copy("Ubah", "Edit")) }
        // Ends the composable here, so the form below isn't drawn under the review.
        return
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ContributionType.entries.forEach {
            // Draws one chip per contribution type; switching keeps the amount and details, and
            // the test tag uses the type's lowercase name.
            FilterChip(type == it, { type = it }, { Text(purposeTitle(it, language)) }, Modifier.testTag("support_purpose_${it.name.lowercase()}"))
        }
    }
    // With no gateway for this purpose, chosenGateway is null and review stays disabled.
    if (gateways.isEmpty()) Text(language.copy("Tujuan ini belum dibuka.", "This purpose is not open yet."))
    choice.recipient?.let { Text(language.copy("Penerima: ${it.name}", "Recipient: ${it.name}"), style = MaterialTheme.typography.bodySmall) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Presets in minor units, from RM 5.00 to RM 50.00. Tapping one fills the field with its
        // text, so 2000 puts "20.00", and the chip stays selected only until the field is edited.
        listOf(500L, 1000L, 2000L, 5000L).forEach { minor ->
            FilterChip(choice.selectedPresetMinor == minor, { preset = minor; amountText = amount(minor) }, { Text(ringgit(minor)) })
        }
    }
    OutlinedTextField(
        choice.amountText,
        { amountText = it; preset = null },
        Modifier.fillMaxWidth().testTag("support_amount"),
        label = { Text(language.copy("Jumlah (RM)", "Amount (RM)")) },
        isError = choice.amountError != null,
        supportingText = choice.amountError?.let { { Text(it) } },
        singleLine = true,
    )
    // Gateway chips appear only when there is a real choice; a single gateway is used without
    // asking.
    if (choice.gateways.size > 1) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            choice.gateways.forEach { FilterChip(chosenGateway == it, { gateway = it }, { Text(it) }) }
        }
    }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth().testTag("support_name"), label = { Text(language.copy("Nama", "Name")) }, singleLine = true)
    OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth().testTag("support_email"), label = { Text(language.copy("E-mel", "E-mail")) }, singleLine = true)
    TazaAction(language.copy("Semak sumbangan", "Review contribution"), "support_review", enabled = choice.canReview) { reviewing = true }
}

/**
 * Shows an active session: purpose and amount, the latest status with its transaction reference, a
 * checkout link while pending, receipt actions, a status check and a way out to a new
 * contribution. The heading comes from the session itself, so it shows before any result arrives.
 */
@Composable
private fun SessionSection(
    scope: CoroutineScope,
    activity: MainActivity,
    language: UiLanguage,
    session: PaymentSession,
    client: ToyyibPayPaymentClient,
    store: PaymentSessionStore,
    paymentBusy: MutableState<Boolean>,
    paymentError: MutableState<String?>,
    paymentErrorTerminal: MutableState<Boolean>,
    activeSession: MutableState<PaymentSession?>,
    paymentResult: MutableState<PaymentResult?>,
) {
    val result = paymentResult.value
    Text(purposeTitle(session.type, language) + " · " + ringgit(session.amountMinor), style = MaterialTheme.typography.titleSmall)
    if (paymentBusy.value) Text(language.copy("Sedang diproses…", "Working…"))
    result?.let { r ->
        Text(
            when (r.record.status) {
                ContributionStatus.PENDING -> language.copy("Menunggu pembayaran. Kembali ke aplikasi selepas membayar.", "Waiting for payment. Come back to the app after paying.")
                ContributionStatus.SUCCESS -> language.copy("Sumbangan diterima. Terima kasih!", "Contribution received. Thank you!")
                ContributionStatus.FAILED -> language.copy("Pembayaran gagal.", "The payment failed.")
                ContributionStatus.CANCELLED -> language.copy("Pembayaran dibatalkan.", "The payment was cancelled.")
                ContributionStatus.REFUNDED -> language.copy("Sumbangan ini telah dipulangkan.", "This contribution was refunded.")
            },
            Modifier.testTag("support_status"),
        )
        Text(r.record.transactionReference, style = MaterialTheme.typography.bodySmall)
        // Prefers the result's checkout URL and falls back to the stored session's URL when the
        // result carries none.
        val checkout = r.checkoutUrl ?: session.checkoutUrl
        if (r.record.status == ContributionStatus.PENDING && checkout != null) {
            TazaAction(language.copy("Buka pembayaran", "Open payment"), "support_open_checkout") {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(checkout)))
            }
        }
        r.receipt?.let { receipt ->
            Text(language.copy("Resit ${receipt.receiptNumber} · e-mel ${receipt.emailDeliveryState}", "Receipt ${receipt.receiptNumber} · e-mail ${receipt.emailDeliveryState}"))
            TazaAction(language.copy("Lihat resit", "View receipt"), "support_receipt_view", enabled = !paymentBusy.value) {
                // View and share receive the same session, receipt and states; only the launched
                // block differs.
                scope.launch(block = SupportReceiptPresenter(session, receipt, activeSession, client, activity, language, paymentBusy, paymentError))
            }
            TazaAction(language.copy("Kongsi resit", "Share receipt"), "support_receipt_share", enabled = !paymentBusy.value) {
                scope.launch { presentReceiptForActiveSession(session, receipt, activeSession, client, activity, language, paymentBusy, paymentError) }
            }
            // Resend is offered only when the receipt's e-mail state is exactly the string
            // "FAILED".
            if (receipt.emailDeliveryState == "FAILED") {
                TazaAction(language.copy("Hantar semula e-mel resit", "Resend receipt e-mail"), "support_receipt_email", enabled = !paymentBusy.value) {
                    scope.launch { retryReceiptEmailForActiveSession(session, r, activeSession, client, paymentBusy, paymentError, paymentResult, language) }
                }
            }
        }
    }
    // Hidden after a terminal error, because checking that session again can't succeed.
    if (!paymentErrorTerminal.value) {
        TazaAction(language.copy("Semak status", "Check status"), "support_recover", enabled = !paymentBusy.value) {
            scope.launch { recoverSession(session, client, store, activity, paymentBusy, paymentError, paymentErrorTerminal, activeSession, paymentResult, language) }
        }
    }
    // Clears the stored session first, then the shown session, result and error, which brings the
    // form back. The button is disabled while busy, so the page isn't cleared under a payment call
    // still in flight.
    TextButton({ store.clear(); activeSession.value = null; paymentResult.value = null; paymentError.value = null }, enabled = !paymentBusy.value) {
        Text(language.copy("Sumbangan baharu", "New contribution"))
    }
}

/**
 * Holds the contact form and the crash report card, each with its own scope and state; the crash
 * report reuses the name and e-mail typed in the contact card.
 */
@Composable
private fun ContactSection(activity: MainActivity, language: UiLanguage) {
    val scope = rememberCoroutineScope()
    val contactName = remember { mutableStateOf("") }
    val contactEmail = remember { mutableStateOf("") }
    val contactMessage = remember { mutableStateOf("") }
    val contactCustomSubject = remember { mutableStateOf("") }
    val contactSending = remember { mutableStateOf(false) }
    val contactStatus = remember { mutableStateOf<String?>(null) }
    val contactStatusError = remember { mutableStateOf(false) }
    val crashSending = remember { mutableStateOf(false) }
    val crashStatus = remember { mutableStateOf<String?>(null) }
    val crashStatusError = remember { mutableStateOf(false) }
    // An index into subjects; the last entry means Other and uses the typed subject instead.
    var subject by remember { mutableStateOf(0) }
    val subjects = listOf(
        language.copy("Soalan", "Question"),
        language.copy("Masalah teknikal", "Technical problem"),
        language.copy("Cadangan", "Suggestion"),
        language.copy("Lain-lain", "Other"),
    )
    TazaCard(Modifier.testTag("support_contact")) {
        Text(language.copy("Hubungi kami", "Contact us"), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(contactName.value, { contactName.value = it }, Modifier.fillMaxWidth().testTag("contact_name"), label = { Text(language.copy("Nama", "Name")) }, singleLine = true)
        OutlinedTextField(contactEmail.value, { contactEmail.value = it }, Modifier.fillMaxWidth().testTag("contact_email"), label = { Text(language.copy("E-mel", "E-mail")) }, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            subjects.forEachIndexed { index, label -> FilterChip(subject == index, { subject = index }, { Text(label) }) }
        }
        val other = subject == subjects.lastIndex
        if (other) {
            // The custom subject field appears only for Other; its text is kept when another
            // subject is picked.
            OutlinedTextField(contactCustomSubject.value, { contactCustomSubject.value = it }, Modifier.fillMaxWidth(), label = { Text(language.copy("Subjek", "Subject")) }, singleLine = true)
        }
        OutlinedTextField(contactMessage.value, { contactMessage.value = it }, Modifier.fillMaxWidth().testTag("contact_message"), label = { Text(language.copy("Mesej", "Message")) }, minLines = 3)
        TazaAction(language.copy("Hantar mesej", "Send message"), "contact_send", enabled = !contactSending.value) {
            // The label is read at tap time, before the coroutine starts, so a later subject
            // change doesn't alter this message.
            val subjectLabel = if (other) contactCustomSubject.value else subjects[subject]
            scope.launch {
                sendContactMessage(contactSending, contactStatus, subjectLabel, contactName, contactEmail, contactMessage, contactStatusError, language, contactCustomSubject)
            }
        }
        contactStatus.value?.let { StatusNotice(it, contactStatusError.value) }
    }
    TazaCard(Modifier.testTag("support_crash")) {
        Text(language.copy("Laporan ranap", "Crash report"), style = MaterialTheme.typography.titleMedium)
        Text(
            language.copy(
                "Menghantar ranap terakhir yang direkodkan pada peranti ini bersama nama dan e-mel di atas. Tiada koordinat atau tetapan dihantar.",
                "Sends the last crash recorded on this device with the name and e-mail above. No coordinates or settings are sent.",
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        TazaAction(language.copy("Hantar laporan ranap", "Send crash report"), "crash_send", enabled = !crashSending.value) {
            // Creates a new CrashReportSender on each tap and hands it the contact card's name and
            // e-mail states.
            scope.launch { CrashReportSender(activity, crashSending, crashStatus, contactName, contactEmail, crashStatusError, language).send() }
        }
        crashStatus.value?.let { StatusNotice(it, crashStatusError.value) }
    }
}
