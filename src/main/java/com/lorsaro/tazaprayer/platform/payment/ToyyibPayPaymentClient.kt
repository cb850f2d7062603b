/*
 * Sends the app's contribution requests over HTTPS and turns the answers into payment values.
 * Every public call goes through request, which runs on the IO dispatcher, reads the origin
 * property on each call and adds the session's headers; result then parses the JSON with
 * ToyyibPayJson and passes the record to SupportRules.validate. The sandbox flag is fixed once
 * from the build type and passed to both parsing paths.
 */
package com.lorsaro.tazaprayer.platform.payment

import com.lorsaro.tazaprayer.BuildConfig
import com.lorsaro.tazaprayer.feature.support.PaymentPreparation
import com.lorsaro.tazaprayer.feature.support.SupportRules
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * HTTPS client of the app's payment backend, whose origin is the tazaprayer.payment.origin
 * setting. Sandbox configs and results are accepted only in debug builds.
 */
class ToyyibPayPaymentClient {
    private val allowTestMode = BuildConfig.DEBUG

    /**
     * Sent without a session, so it carries no recovery token.
     */
    suspend fun config(): PaymentServerConfig =
        ToyyibPayJson.config(JSONObject(request("GET", "/v1/config").decodeToString()), allowTestMode)

    /** Repeating a create with the same session's idempotency key answers the same contribution. */
    suspend fun create(session: PaymentSession): PaymentResult =
        result(session, request("POST", "/v1/contributions", session, ToyyibPayJson.createBody(session)))

    /**
     * requireNotNull throws IllegalArgumentException before any request when the session has no
     * reference yet.
     */
    suspend fun recover(session: PaymentSession): PaymentResult =
        result(session, request("GET", "/v1/contributions/${requireNotNull(session.reference)}", session))

    /**
     * The server-supplied path is appended to the origin as is, and the raw bytes are returned
     * unparsed.
     */
    suspend fun receipt(session: PaymentSession, metadata: ReceiptMetadata): ByteArray =
        request("GET", metadata.downloadPath, session)

    /**
     * Sent as a POST with no body, so it carries "{}" and no Idempotency-Key.
     */
    suspend fun retryReceiptEmail(session: PaymentSession, reference: String): PaymentResult =
        result(session, request("POST", "/v1/contributions/$reference/receipt/email", session))

    private fun result(session: PaymentSession, body: ByteArray): PaymentResult =
        ToyyibPayJson.result(JSONObject(body.decodeToString()), session.type, session.amountMinor, allowTestMode, session.gateway)
            .also { SupportRules.validate(it.record) }

    /**
     * The session's recovery token goes with every contribution request and its idempotency key
     * with a create. A non-2xx answer throws PaymentServiceException with the server's error code.
     */
    private suspend fun request(
        method: String,
        path: String,
        session: PaymentSession? = null,
        body: JSONObject? = null,
    ): ByteArray = withContext(Dispatchers.IO) {
        // Read on every request, so an unset property fails before any connection is opened.
        val origin = System.getProperty("tazaprayer.payment.origin") ?: throw PaymentNotConfiguredException()
        // The cast fails unless the URL built from the origin is HTTPS.
        val connection = URL(PaymentPreparation.apiOrigin(origin) + path).openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            session?.let { connection.setRequestProperty("X-Recovery-Token", it.recoveryToken) }
            // Only a create passes both a session and a body, so only creates carry the key.
            if (session != null && body != null) {
                connection.setRequestProperty("Idempotency-Key", session.idempotencyKey)
            }
            if (method == "POST") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A POST without a body still sends an empty JSON object.
                connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                // A 404 with a body of {"error":"x"} throws with "x"; with no error stream or no
                // such field it throws with "http_404".
                val error = connection.errorStream?.use { it.readBytes().decodeToString() }
                throw PaymentServiceException(
                    runCatching { JSONObject(error.orEmpty()).getString("error") }.getOrDefault("http_$code"),
                )
            }
            connection.inputStream.use { it.readBytes() }
        } finally {
            // Disconnects on success and on every thrown error.
            connection.disconnect()
        }
    }
}
