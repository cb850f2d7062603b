/*
 * Calls the support tab's payment, contact and crash-report functions directly, without the UI,
 * against local HTTPS servers whose origins are passed in through system properties. The
 * mutableStateOf fields stand for the page's state: each call writes busy, error, terminal, the
 * active session and the result, or status and statusError for contact, and the tests read them
 * back. Payment tests keep the page's order: a session is begun in PaymentSessionStore, then
 * created and opened at checkout, then recovered on return. tearDown stops every server registered
 * through serve and clears both origins.
 */
package com.lorsaro.tazaprayer

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.ContributionStatus
import com.lorsaro.tazaprayer.core.model.ContributionType
import com.lorsaro.tazaprayer.feature.support.PaymentPreparation
import com.lorsaro.tazaprayer.platform.payment.PaymentResult
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.PaymentSessionStore
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.PaymentBackend
import standin.SupportServer

/** Jobs 16 and 17: the support tab's payment, contact and crash-report calls against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class SupportTest {
    /**
     * Holds every server started through serve, so tearDown stops them even when a test fails
     * partway.
     */
    private val servers = mutableListOf<HttpsServer>()
    private val activity = launchApp()
    private val store = PaymentSessionStore(activity)
    private val client = ToyyibPayPaymentClient()
    private val busy = mutableStateOf(false)
    private val error = mutableStateOf<String?>(null)
    private val terminal = mutableStateOf(false)
    private val active = mutableStateOf<PaymentSession?>(null)
    private val result = mutableStateOf<PaymentResult?>(null)
    private val status = mutableStateOf<String?>(null)
    private val statusError = mutableStateOf(false)

    @After
    fun tearDown() {
        servers.forEach { it.stop(0) }
        System.clearProperty("tazaprayer.payment.origin")
        System.clearProperty("tazaprayer.support.origin")
    }

    /**
     * Registers the server for teardown and points the given origin property at its port, then
     * returns it so a test can add handlers to it.
     */
    private fun serve(server: HttpsServer, property: String) = server.also {
        servers += it
        System.setProperty(property, "https://localhost:${it.address.port}")
    }

    /** As the page's "continue to payment": a stored session, then its creation and checkout. */
    private fun contribute() = store.begin(ContributionType.OPERATIONAL_DONATION, 1000, "en", "Ali Abu", "ali@example.com").also {
        // Made active before creation; the unknown-reference test shows recovery clearing active
        // to null.
        active.value = it
        // Runs creation and checkout. With no payment origin set, this leaves a message in error
        // instead, as unsetOriginsSayNotConfigured checks.
        runBlocking { recoverCreatedSession(it, client, store, activity, busy, error, terminal, active, result, UiLanguage.EN) }
    }

    /** As the page on return from the checkout. */
    private fun returnToApp(fallback: PaymentSession) = runBlocking {
        recoverActiveSession(fallback, active, client, store, activity, busy, error, terminal, result, UiLanguage.EN)
    }

    private fun sendContact(email: String) = runBlocking {
        // Only the email varies between calls; the other fields are fixed so that the server's
        // stored message can be compared.
        sendContactMessage(
            mutableStateOf(false), status, "Question", mutableStateOf("Ali Abu"), mutableStateOf(email),
            mutableStateOf("Salam, the app works."), statusError, UiLanguage.EN, mutableStateOf(""),
        )
    }

    @Test
    fun contributionOpensSandboxCheckoutAndIsRecoveredPending() {
        serve(PaymentBackend.start(0), "tazaprayer.payment.origin")
        val created = contribute()
        assertNull(error.value)
        val checkout = result.value!!.checkoutUrl!!
        // checkoutUrl with test mode allowed returns the url unchanged, so the sandbox checkout
        // passes the app's own check.
        assertEquals(checkout, PaymentPreparation.checkoutUrl(checkout, allowTestMode = true))
        // The checkout was opened as an activity whose data is that url.
        assertEquals(checkout, shadowOf(activity).nextStartedActivity.dataString)
        // The reference the store saved during creation; recovery must report this same reference.
        val reference = store.load()!!.reference!!

        // Recovering against the plain server gives PENDING with no receipt.
        returnToApp(created)
        assertEquals(ContributionStatus.PENDING, result.value!!.record.status)
        assertEquals(reference, result.value!!.record.transactionReference)
        assertNull(result.value!!.receipt)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun unknownReferenceIsTerminalAndDropsTheSession() {
        serve(PaymentBackend.start(0), "tazaprayer.payment.origin")
        val lost = store.begin(ContributionType.DEVELOPER_HIBAH, 500, "ms", "Ali Abu", "ali@example.com")
            .copy(reference = "tp_" + "0".repeat(24))
        active.value = lost
        // Run with UiLanguage.BM, so the terminal message comes back in Malay.
        runBlocking { recoverSession(lost, client, store, activity, busy, error, terminal, active, result, UiLanguage.BM) }
        assertTrue(terminal.value)
        assertEquals("Sesi pembayaran ini tidak lagi sah. Sila mulakan semula.", error.value)
        // A terminal failure clears both the active session in memory and the session in the
        // store.
        assertNull(active.value)
        assertNull(store.load())
    }

    @Test
    fun unsetOriginsSayNotConfigured() {
        contribute()
        assertEquals("Payments aren't set up yet for this build.", error.value)
        // The not-configured error is not terminal, so the session is kept.
        assertFalse(terminal.value)
        sendContact("ali@example.com")
        assertEquals("Sending isn't set up yet for this build.", status.value)
        assertTrue(statusError.value)
    }

    @Test
    fun contactAndCrashReportReachSupportAndAnEmptyEmailAsksForRetry() {
        serve(SupportServer.start(0), "tazaprayer.support.origin")
        sendContact("ali@example.com")
        assertEquals("Thanks — your message has been sent.", status.value)
        // The server keeps each message body, so the last one must be the text this test sent.
        assertEquals("Salam, the app works.", SupportServer.MESSAGES.last()["message"])

        runBlocking {
            CrashReportSender(activity, mutableStateOf(false), status, mutableStateOf("Ali"), mutableStateOf("ali@example.com"), statusError, UiLanguage.EN).send()
        }
        assertEquals("Report sent. Thank you.", status.value)
        // The report must start with the fixed heading of the local crash diagnostics.
        assertTrue((SupportServer.CRASH_REPORTS.last()["report"] as String).startsWith("TAZA local crash diagnostics"))

        // The message count before the empty-email send, to prove that this send added nothing on
        // the server.
        val kept = SupportServer.MESSAGES.size
        sendContact("")
        assertEquals("Couldn't send. Please try again.", status.value)
        assertTrue(statusError.value)
        assertEquals(kept, SupportServer.MESSAGES.size)
    }

    @Test
    fun paidContributionGivesTheReceiptPdf() {
        val backend = serve(PaymentBackend.start(0), "tazaprayer.payment.origin")
        val created = contribute()
        // Takes the checkout intent off the queue.
        shadowOf(activity).nextStartedActivity // the checkout
        val reference = store.load()!!.reference!!
        // The created_at of the created record, which the paid record must repeat exactly.
        val createdAt = result.value!!.record.createdAt
        // Only this test marks the contribution paid: its own handler answers for this reference.
        val pdf = "%PDF-1.4\n%receipt\n%%EOF\n".toByteArray()
        val number = "TAZA-OPS-20260101-0123456789AB"
        // First a paid record whose creation time moved, which the contribution rules refuse.
        var paid = paidJson(reference, number, createdAt.minusSeconds(60)).toByteArray()
        // HttpServer picks the context with the longest matching path prefix, so this handler
        // answers both for the record and for its /receipt path.
        backend.createContext("/v1/contributions/$reference") { exchange ->
            val body = if (exchange.requestURI.path.endsWith("/receipt")) pdf else paid
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        returnToApp(created)
        // A record whose created_at moved back by 60 s is refused and reported as unreachable, so
        // the last result stays PENDING.
        assertEquals("Couldn't reach the payment service. Please try again.", error.value)
        assertEquals(ContributionStatus.PENDING, result.value!!.record.status)

        paid = paidJson(reference, number, createdAt).toByteArray()
        // Same reference, and created_at now matches, so the record is accepted as SUCCESS.
        returnToApp(created)
        assertEquals(ContributionStatus.SUCCESS, result.value!!.record.status)

        runBlocking { presentReceiptForActiveSession(created, result.value!!.receipt!!, active, client, activity, UiLanguage.EN, busy, error) }
        assertNull(error.value)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        // The receipt is saved under the cache directory, in payment-receipts, named by its
        // receipt number.
        assertArrayEquals(pdf, File(activity.cacheDir, "payment-receipts/$number.pdf").readBytes())
    }

    /**
     * Builds the body the handler serves: a SUCCESS record for the given reference with
     * amount_minor 1000 in MYR, matching the 1000 that contribute began with, received 300 s after
     * createdAt. It adds a receipt whose download_path is the /receipt route handled above.
     */
    private fun paidJson(reference: String, number: String, createdAt: Instant) = JSONObject()
        .put("mode", "sandbox").put("creation_state", "EXISTING")
        .put(
            "record",
            JSONObject().put("contribution_type", "OPERATIONAL_DONATION").put("ledger_category", "OPERATIONAL_DONATION")
                .put("amount_minor", 1000).put("currency", "MYR").put("created_at", createdAt.toString())
                .put("received_at", createdAt.plusSeconds(300).toString()).put("transaction_reference", reference)
                .put("gateway_reference", "TP123").put("recipient_id", "standin-operations")
                .put("recipient_name", "Stand-in operations recipient").put("status", "SUCCESS").put("gateway", "TOYYIBPAY")
                .put("disclosure_version", PaymentPreparation.DISCLOSURE_VERSION),
        )
        .put(
            "receipt",
            JSONObject().put("purpose", "OPERATIONAL_DONATION").put("receipt_number", number)
                .put("download_path", "/v1/contributions/$reference/receipt").put("document_hash", "a".repeat(64))
                .put("email_delivery_state", "SENT").put("generated_at", "2026-01-01T00:06:00Z").put("document_version", "1"),
        )
        .toString()
}
