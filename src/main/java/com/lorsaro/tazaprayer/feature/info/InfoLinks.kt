/*
 * Opens information pages through a replaceable opener function, which defaults to openInBrowser
 * and reports whether any app took the link.
 */
package com.lorsaro.tazaprayer.feature.info

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object InfoLinks {
    /**
     * Volatile, so a replacement set on one thread is seen by callers on other threads.
     */
    @Volatile
    var opener: (Context, String) -> Boolean = ::openInBrowser

    fun openInBrowser(context: Context, url: String): Boolean {
        // A non-HTTPS URL throws IllegalArgumentException instead of returning false.
        require(url.startsWith("https://")) { "Information links must be HTTPS" }
        return try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
            )
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
