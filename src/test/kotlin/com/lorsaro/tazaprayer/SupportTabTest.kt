package com.lorsaro.tazaprayer

import androidx.compose.ui.semantics.SemanticsProperties
import com.lorsaro.tazaprayer.feature.support.PaymentPreparation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.PaymentBackend

/** Job 16: the support tab's contribution form. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class SupportTabTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val page = PageDriver(activity)

    @After
    fun tearDown() {
        System.clearProperty("tazaprayer.payment.origin")
    }

    @Test
    fun unsetOriginSaysPaymentsAreNotConfigured() {
        page.click("nav_support")
        page.anyText("Payments aren't set up yet for this build.")
    }

    @Test
    fun amountOutsideLimitsIsRefusedAndAValidOneOpensCheckout() {
        val server = PaymentBackend.start(0)
        try {
            System.setProperty("tazaprayer.payment.origin", "https://localhost:${server.address.port}")
            page.click("nav_support")
            page.type("support_amount", "0.50")
            page.anyText("Enter an amount from RM1.00 to RM1000.00.")
            page.type("support_name", "Ali Abu")
            page.type("support_email", "ali@example.com")
            assertTrue(SemanticsProperties.Disabled in page.node("support_review").config)
            page.type("support_amount", "10")
            page.click("support_review")
            page.click("support_checkout")
            page.waitFor { page.text("support_status").takeIf { it.startsWith("Waiting for payment") } }
            val checkout = shadowOf(activity).nextStartedActivity.dataString
            assertEquals(checkout, PaymentPreparation.checkoutUrl(checkout, allowTestMode = true))
        } finally {
            server.stop(0)
        }
    }
}
