package com.lorsaro.tazaprayer

import androidx.compose.ui.semantics.SemanticsProperties
import com.lorsaro.tazaprayer.feature.support.PaymentPreparation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.PaymentBackend

/** Job 16: the support tab's contribution form. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
class SupportTabTest {
    private val activity = launchUi()

    @After
    fun tearDown() {
        System.clearProperty("tazaprayer.payment.origin")
    }

    @Test
    fun unsetOriginSaysPaymentsAreNotConfigured() {
        activity.click("nav_support")
        waitFor { activity.texts().takeIf { "Payments aren't set up yet for this build." in it } }
    }

    @Test
    fun amountOutsideLimitsIsRefusedAndAValidOneOpensCheckout() {
        val server = PaymentBackend.start(0)
        try {
            System.setProperty("tazaprayer.payment.origin", "https://localhost:${server.address.port}")
            activity.click("nav_support")
            activity.type("support_amount", "0.50")
            waitFor { activity.texts().takeIf { "Enter an amount from RM1.00 to RM1000.00." in it } }
            activity.type("support_name", "Ali Abu")
            activity.type("support_email", "ali@example.com")
            assertTrue(SemanticsProperties.Disabled in activity.node("support_review")!!.config)
            activity.type("support_amount", "10")
            activity.click("support_review")
            activity.click("support_checkout")
            waitFor { activity.text("support_status").takeIf { it.startsWith("Waiting for payment") } }
            val checkout = shadowOf(activity).nextStartedActivity.dataString
            assertEquals(checkout, PaymentPreparation.checkoutUrl(checkout, allowTestMode = true))
        } finally {
            server.stop(0)
        }
    }
}
