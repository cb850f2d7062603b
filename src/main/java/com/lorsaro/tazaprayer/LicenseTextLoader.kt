/*
 * Reads the bundled license files from the app's assets and publishes them as one string for a
 * Compose produceState.
 */
package com.lorsaro.tazaprayer

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<String>.loadLicenseText(activity: MainActivity) {
    // Files are read on the IO dispatcher and joined in list order, with a blank line between
    // them.
    value = withContext(Dispatchers.IO) {
        listOf(
            "licenses/third-party-components.txt",
            "licenses/adhan-MIT.txt",
            "licenses/noto-naskh-arabic.txt",
            "licenses/azan-cc0.txt",
            "licenses/apache-2.0.txt",
        ).joinToString(separator = "\n\n") { path ->
            activity.assets.open(path).bufferedReader().use { it.readText() }
        }
    }
}
