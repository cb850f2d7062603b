/*
 * Maps internal diagnostic reasons and Hijri month numbers to text shown to the user. Each branch
 * hands a Malay and an English text to language.copy, and hijriMonthName chooses between a Malay
 * and an English month list.
 */
package com.lorsaro.tazaprayer.core.designsystem

/**
 * Reasons match by exact, case-sensitive string equality. Any reason not listed here, including a
 * reworded one, falls through to the generic message that points to diagnostics.
 */
internal fun userDiagnostic(reason: String, language: UiLanguage): String = when (reason) {
    "Alarm stream muted by system" -> language.copy(
        "Kelantangan alarm Android ialah sifar. Laraskannya untuk mendengar azan.",
        "Android alarm volume is zero. Adjust it to hear azan.",
    )

    "Do Not Disturb active or unknown" -> language.copy(
        "Semak mod Jangan Ganggu; bunyi azan mungkin disekat.",
        "Check Do Not Disturb; azan audio may be blocked.",
    )

    "Audio notification channel disabled" -> language.copy(
        "Saluran notifikasi azan dimatikan dalam tetapan Android.",
        "The azan notification channel is disabled in Android settings.",
    )

    "Notification permission denied" -> language.copy(
        "Benarkan notifikasi untuk kawalan dan pemberitahuan azan.",
        "Allow notifications for azan controls and alerts.",
    )

    "Exact alarm access denied" -> language.copy(
        "Benarkan alarm tepat supaya azan boleh dijadualkan pada waktunya.",
        "Allow exact alarms to schedule azan at prayer time.",
    )

    "Development test tone unavailable in release" -> language.copy(
        "Bunyi ringkas belum tersedia dalam binaan ini. Pilih azan penuh.",
        "Brief sound is unavailable in this build. Choose full azan.",
    )

    else -> language.copy(
        "Semak tetapan azan. Butiran tersedia dalam diagnostik.",
        "Check azan settings. Details are available in diagnostics.",
    )
}

/**
 * The month is 1-based. Month 1 reads index 0 (Muharam in BM, Muharram otherwise), while 0, 13 or
 * a negative value makes getOrNull return null and yields "—". Any language other than BM gets the
 * English list.
 */
internal fun hijriMonthName(month: Int, language: UiLanguage): String =
    (
        if (language == UiLanguage.BM) {
            listOf(
                "Muharam",
                "Safar",
                "Rabiulawal",
                "Rabiulakhir",
                "Jamadilawal",
                "Jamadilakhir",
                "Rejab",
                "Syaaban",
                "Ramadan",
                "Syawal",
                "Zulkaedah",
                "Zulhijah",
            )
        } else {
            listOf(
                "Muharram",
                "Safar",
                "Rabi al-Awwal",
                "Rabi al-Thani",
                "Jumada al-Awwal",
                "Jumada al-Thani",
                "Rajab",
                "Sha'ban",
                "Ramadan",
                "Shawwal",
                "Dhu al-Qadah",
                "Dhu al-Hijjah",
            )
        }
        ).getOrNull(month - 1) ?: "—"
