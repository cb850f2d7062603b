/*
 * Sends the contact form through SupportApi while driving the form's Compose state. It marks
 * sending as in progress and clears the old status, then sets a bilingual success or error status
 * from the outcome.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.MutableState
import com.lorsaro.tazaprayer.core.designsystem.UiLanguage
import com.lorsaro.tazaprayer.core.designsystem.copy
import com.lorsaro.tazaprayer.platform.support.SupportApi
import com.lorsaro.tazaprayer.platform.support.SupportNotConfiguredException

internal suspend fun sendContactMessage(
    contactSending: MutableState<Boolean>,
    contactStatus: MutableState<String?>,
    subjectLabel: String,
    contactName: MutableState<String>,
    contactEmail: MutableState<String>,
    contactMessage: MutableState<String>,
    contactStatusError: MutableState<Boolean>,
    language: UiLanguage,
    contactCustomSubject: MutableState<String>,
) {
    contactSending.value = true
    contactStatus.value = null
    // runCatching turns any thrown exception into a failed result, so the sending flag below is
    // reset on both paths.
    val outcome = runCatching {
        SupportApi.sendContact(
            contactName.value,
            contactEmail.value,
            subjectLabel,
            contactMessage.value,
            "${publicAppVersion()} (${BuildConfig.VERSION_CODE})",
        )
    }
    contactSending.value = false
    if (outcome.isSuccess) {
        contactStatusError.value = false
        contactStatus.value = language.copy("Terima kasih — mesej anda telah dihantar.", "Thanks — your message has been sent.")
        // Only the message and custom subject are cleared on success, while name and email stay
        // filled. On failure nothing is cleared, so the user can retry.
        contactMessage.value = ""
        contactCustomSubject.value = ""
    }
    outcome.exceptionOrNull()?.let { error ->
        contactStatusError.value = true
        // SupportNotConfiguredException gets its own text, and every other error shows the generic
        // retry message.
        contactStatus.value = if (error is SupportNotConfiguredException) {
            language.copy("Penghantaran belum disediakan untuk binaan ini.", "Sending isn't set up yet for this build.")
        } else {
            language.copy("Gagal menghantar. Sila cuba lagi.", "Couldn't send. Please try again.")
        }
    }
}
