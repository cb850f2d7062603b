/*
 * Reports an e-Solat reply that fails validation; withRetry never retries it.
 */
package com.lorsaro.tazaprayer.core.data

import java.io.IOException

class JakimResponseException(message: String) : IOException(message)
