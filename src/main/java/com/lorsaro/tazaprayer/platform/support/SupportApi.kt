/*
 * Posts contact messages and crash reports as JSON to the support server. Both go through post,
 * which runs on the IO dispatcher, reads the origin property on each call, and treats any non-2xx
 * status as an IOException without reading the answer body.
 */
package com.lorsaro.tazaprayer.platform.support

import com.lorsaro.tazaprayer.feature.support.PaymentPreparation
import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client of the support server, whose origin is the tazaprayer.support.origin setting.
 */
object SupportApi {
    /**
     * Each argument becomes a JSON field of the same meaning, with the version under app_version.
     */
    suspend fun sendContact(name: String, email: String, subject: String, message: String, appVersion: String) =
        post(
            "/v1/contact",
            JSONObject().put("name", name).put("email", email).put("subject", subject)
                .put("message", message).put("app_version", appVersion),
        )

    suspend fun sendCrashReport(name: String, email: String, report: String, appVersion: String) =
        post(
            "/v1/crash-reports",
            JSONObject().put("name", name).put("email", email).put("report", report).put("app_version", appVersion),
        )

    /**
     * The response body of a success is never read; only the status code decides the outcome.
     */
    private suspend fun post(path: String, body: JSONObject): Unit = withContext(Dispatchers.IO) {
        // Read per call, so an unset property throws before any connection is made.
        val origin = System.getProperty("tazaprayer.support.origin") ?: throw SupportNotConfiguredException()
        val connection = URL(PaymentPreparation.apiOrigin(origin) + path).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            // Only the status is kept; for example a 503 becomes "Support server answered HTTP
            // 503".
            if (code !in 200..299) throw IOException("Support server answered HTTP $code")
        } finally {
            connection.disconnect()
        }
    }
}
