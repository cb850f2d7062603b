/*
 * Types into the support tab's contribution form and checks three things. An amount below RM1.00
 * shows the range message and keeps the review button disabled, even with name and email filled
 * in. A valid amount enables the button, and three chip labels each lay out on a single line. A
 * PaymentBackend is started on a free port and its origin is handed to the app through a system
 * property, which tearDown clears.
 */
package com.lorsaro.tazaprayer

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.PaymentBackend

/** Job 16: the support tab's contribution form. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PrayerApplication::class, sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportTabTest {
    private val activity = launchUi()

    @After
    fun tearDown() {
        // Cleared so that later tests do not inherit this port as the payment origin.
        System.clearProperty("tazaprayer.payment.origin")
    }

    @Test
    fun amountOutsideLimitsIsRefusedAndEveryChipShows() {
        val server = PaymentBackend.start(0)
        try {
            System.setProperty("tazaprayer.payment.origin", "https://localhost:${server.address.port}")
            activity.click("nav_support")
            activity.type("support_amount", "0.50")
            waitFor { activity.texts().takeIf { "Enter an amount from RM1.00 to RM1000.00." in it } }
            activity.type("support_name", "Ali Abu")
            activity.type("support_email", "ali@example.com")
            // The Disabled key present in the semantics config means the review button cannot be
            // pressed; 0.50 is under the RM1.00 minimum.
            assertTrue(SemanticsProperties.Disabled in activity.node("support_review")!!.config)
            activity.type("support_amount", "10")
            // takeIf { it } turns false into null, so the wait ends only once Disabled has gone
            // from the config.
            waitFor { (SemanticsProperties.Disabled !in activity.node("support_review")!!.config).takeIf { it } }
            // On this 320 dp screen every chip of the tab keeps its label whole on one line.
            listOf("Developer hibah", "RM 50.00", "Other").forEach { label ->
                val chip = activity.nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.any { text -> text.text == label } == true }
                // GetTextLayoutResult fills the list with the chip text's current layout; single()
                // fails if it adds none or more than one.
                val layout = mutableListOf<TextLayoutResult>().also { chip.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(it) }
                // The label is passed as the assertion message, so a failure names the chip that
                // wrapped.
                assertEquals(label, 1, layout.single().lineCount)
            }
        } finally {
            server.stop(0)
        }
    }
}
