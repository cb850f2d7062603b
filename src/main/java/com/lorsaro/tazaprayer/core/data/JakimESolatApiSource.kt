package com.lorsaro.tazaprayer.core.data

import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Checks for coroutine cancellation before each read. Throws as soon as the total would pass max
 * bytes.
 */
internal suspend fun InputStream.readLimited(max: Int): ByteArray =
    ByteArrayOutputStream().also { out ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            currentCoroutineContext().ensureActive()
            val count = read(buffer)
            if (count < 0) break
            if (out.size() + count > max) throw JakimResponseException("response too large")
            out.write(buffer, 0, count)
        }
    }.toByteArray()
