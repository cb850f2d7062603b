/*
 * Runs one crash-report attempt through shared Compose state: it marks sending, clears the old
 * status, submits the entered name and email through the activity, then sets an error flag and a
 * message chosen by language.copy from the result.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState

import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.platform.support.SupportNotConfiguredException

/** Sends a crash report with the entered contact details and updates the status shown to the user. */
internal class CrashReportSender(
    private val activity: MainActivity,
    private val crashSending: MutableState<Boolean>,
    private val crashStatus: MutableState<String?>,
    private val contactName: MutableState<String>,
    private val contactEmail: MutableState<String>,
    private val crashStatusError: MutableState<Boolean>,
    private val language: UiLanguage,
) {
    suspend fun send() {
        crashSending.value = true
        // Clearing first keeps an earlier outcome from showing while the new attempt runs.
        crashStatus.value = null
        val name = contactName.value
        val email = contactEmail.value
        val result = activity.submitCrashReport(name, email)
        // Reset before the result is inspected, so the flag clears on both success and failure.
        crashSending.value = false
        result.onSuccess {
            crashStatusError.value = false
            crashStatus.value =
                language.copy(
                    "Laporan dihantar. Terima kasih.",
                    "Report sent. Thank you.",
                )
        }.onFailure { error ->
            crashStatusError.value = true
            crashStatus.value =
                if (error is SupportNotConfiguredException) {
                    // A missing support setup gets its own message, because retrying won't help;
                    // every other error invites a retry.
                    language.copy(
                        "Penghantaran belum disediakan untuk binaan ini.",
                        "Sending isn't set up yet for this build.",
                    )
                } else {
                    language.copy(
                        "Gagal menghantar laporan. Sila cuba lagi.",
                        "Couldn't send the report. Please try again.",
                    )
                }
        }
    }
}
