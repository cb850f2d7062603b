package com.lorsaro.tazaprayer

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.platform.app.InstrumentationRegistry
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.model.ContributionType
import com.lorsaro.tazaprayer.feature.support.PaymentPreparation
import com.lorsaro.tazaprayer.platform.payment.PaymentResult
import com.lorsaro.tazaprayer.platform.payment.PaymentSession
import com.lorsaro.tazaprayer.platform.payment.PaymentSessionStore
import com.lorsaro.tazaprayer.platform.payment.ToyyibPayPaymentClient
import com.sun.net.httpserver.HttpsServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.PaymentBackend
import standin.SupportServer

/** Jobs 16 and 17: the support tab's contributions, contact form and crash report against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class SupportTest {
    private val servers = mutableListOf<HttpsServer>()

    @After
    fun tearDown() {
        servers.forEach { it.stop(0) }
        System.clearProperty("tazaprayer.payment.origin")
        System.clearProperty("tazaprayer.support.origin")
    }

    private fun serve(server: HttpsServer, property: String) = server.also {
        servers += it
        System.setProperty(property, "https://localhost:${it.address.port}")
    }

    private fun MainActivity.waitForText(text: String) = waitFor { texts().firstOrNull { it == text } }

    private fun supportTab() = launchApp().apply { click("nav_support") }

    /** Fills the form with [amount] (after trying one below the limit), reviews and continues to payment. */
    private fun MainActivity.checkout(amount: String = "10"): String {
        type("support_amount", "0.99")
        waitForText("Enter an amount from RM1.00 to RM1000.00.")
        assertTrue(node("support_review")!!.config.contains(SemanticsProperties.Disabled))
        type("support_amount", amount)
        type("support_name", "Ali Abu")
        type("support_email", "ali@example.com")
        click("support_review")
        click("support_checkout")
        return waitFor { shadowOf(this).nextStartedActivity }.dataString!!
    }

    private fun MainActivity.returnToApp() = InstrumentationRegistry.getInstrumentation().run {
        callActivityOnPause(this@returnToApp)
        callActivityOnResume(this@returnToApp)
    }

    @Test
    fun contributionOpensSandboxCheckoutAndStaysPending() {
        serve(PaymentBackend.start(0), "tazaprayer.payment.origin")
        val activity = supportTab()
        val checkout = activity.checkout()
        assertEquals(checkout, PaymentPreparation.checkoutUrl(checkout, allowTestMode = true))
        activity.waitForText("Waiting for payment. Come back to the app after paying.")
        val reference = PaymentSessionStore(activity).load()!!.reference!!
        activity.returnToApp()
        activity.waitForText("Waiting for payment. Come back to the app after paying.")
        assertTrue(reference in activity.texts())
    }

    @Test
    fun unsetOriginsSayNotConfigured() {
        val activity = supportTab()
        activity.waitForText("Payments aren't set up yet for this build.")
        activity.type("contact_email", "ali@example.com")
        activity.type("contact_message", "Salam")
        activity.click("contact_send")
        activity.waitForText("Sending isn't set up yet for this build.")
    }

    @Test
    fun contactAndCrashReportReachSupportAndAnEmptyEmailAsksForRetry() {
        serve(SupportServer.start(0), "tazaprayer.support.origin")
        val activity = supportTab()
        activity.type("contact_name", "Ali Abu")
        activity.type("contact_email", "ali@example.com")
        activity.type("contact_message", "Salam, the app works.")
        activity.click("contact_send")
        activity.waitForText("Thanks — your message has been sent.")
        assertEquals("Salam, the app works.", SupportServer.MESSAGES.last()["message"])

        activity.click("crash_send")
        activity.waitForText("Report sent. Thank you.")
        assertTrue((SupportServer.CRASH_REPORTS.last()["report"] as String).startsWith("TAZA local crash diagnostics"))

        val kept = SupportServer.MESSAGES.size
        activity.type("contact_email", "")
        activity.type("contact_message", "Salam again")
        activity.click("contact_send")
        activity.waitForText("Couldn't send. Please try again.")
        assertEquals(kept, SupportServer.MESSAGES.size)
    }

    @Test
    fun paidContributionGivesTheReceiptPdf() {
        val backend = serve(PaymentBackend.start(0), "tazaprayer.payment.origin")
        val activity = supportTab()
        activity.checkout()
        activity.waitForText("Waiting for payment. Come back to the app after paying.")
        val reference = PaymentSessionStore(activity).load()!!.reference!!
        // Only this test marks the contribution paid: its own handler answers for this reference.
        val pdf = "%PDF-1.4\n%receipt\n%%EOF\n".toByteArray()
        val number = "TAZA-OPS-20260101-0123456789AB"
        val paid = paidJson(reference, number).toByteArray()
        backend.createContext("/v1/contributions/$reference") { exchange ->
            val body = if (exchange.requestURI.path.endsWith("/receipt")) pdf else paid
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        activity.returnToApp()
        activity.waitForText("Contribution received. Thank you!")
        activity.click("support_receipt_share")
        assertEquals(Intent.ACTION_CHOOSER, waitFor { shadowOf(activity).nextStartedActivity }.action)
        assertArrayEquals(pdf, File(activity.cacheDir, "payment-receipts/$number.pdf").readBytes())
    }

    @Test
    fun unknownReferenceIsTerminalAndDropsTheSession() {
        serve(PaymentBackend.start(0), "tazaprayer.payment.origin")
        val activity = launchApp()
        val store = PaymentSessionStore(activity)
        val lost = store.begin(ContributionType.DEVELOPER_HIBAH, 500, "ms", "Ali Abu", "ali@example.com")
            .copy(reference = "tp_" + "0".repeat(24))
        val error = mutableStateOf<String?>(null)
        val terminal = mutableStateOf(false)
        val active = mutableStateOf<PaymentSession?>(lost)
        runBlocking {
            recoverSession(lost, ToyyibPayPaymentClient(), store, activity, mutableStateOf(false), error, terminal, active, mutableStateOf<PaymentResult?>(null), UiLanguage.BM)
        }
        assertTrue(terminal.value)
        assertEquals("Sesi pembayaran ini tidak lagi sah. Sila mulakan semula.", error.value)
        assertNull(active.value)
        assertNull(store.load())
    }

    private fun paidJson(reference: String, number: String) = JSONObject()
        .put("mode", "sandbox").put("creation_state", "EXISTING")
        .put(
            "record",
            JSONObject().put("contribution_type", "OPERATIONAL_DONATION").put("ledger_category", "OPERATIONAL_DONATION")
                .put("amount_minor", 1000).put("currency", "MYR").put("created_at", "2026-01-01T00:00:00Z")
                .put("received_at", "2026-01-01T00:05:00Z").put("transaction_reference", reference)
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
