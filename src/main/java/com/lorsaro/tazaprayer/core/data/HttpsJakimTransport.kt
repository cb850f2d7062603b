/*
 * Performs one HTTPS GET against the e-Solat endpoint on the IO dispatcher and returns the body as
 * UTF-8 text. It turns non-200 statuses into JakimHttpException and non-JSON content into
 * JakimResponseException.
 */
package com.lorsaro.tazaprayer.core.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HttpsJakimTransport : JakimTransport {
    override suspend fun get(url: String): String = withContext(Dispatchers.IO) {
        // Only URLs built from ENDPOINT with a period query pass; anything else throws
        // IllegalArgumentException before a connection opens.
        require(url.startsWith("${JakimESolatApiSource.ENDPOINT}&period="))
        val connection = URL(url).openConnection() as HttpsURLConnection
        try {
            connection.connectTimeout = 10_000; connection.readTimeout = 20_000
            // Redirects are not followed, so a 3xx answer reaches the status check below and fails
            // as JakimHttpException.
            connection.instanceFollowRedirects = false; connection.useCaches = false
            connection.requestMethod = "GET"; connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw JakimHttpException(connection.responseCode)
            if (connection.contentType?.lowercase(Locale.ROOT)?.startsWith("application/json") != true)
                throw JakimResponseException("not JSON")
            // Bodies over one million bytes throw JakimResponseException, and the finally block
            // disconnects on success and failure alike.
            connection.inputStream.use { it.readLimited(1_000_000) }.toString(Charsets.UTF_8)
        } finally { connection.disconnect() }
    }
}
