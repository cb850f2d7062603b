/*
 * Reports a non-200 e-Solat reply, keeping the status code for withRetry's retry decision.
 */
package com.lorsaro.tazaprayer.core.data

import java.io.IOException

class JakimHttpException(val status: Int) : IOException("e-Solat HTTP $status")
