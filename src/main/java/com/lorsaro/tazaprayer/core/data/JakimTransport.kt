/*
 * Declares a suspending call that turns a URL string into a string result.
 */
package com.lorsaro.tazaprayer.core.data

interface JakimTransport {
    suspend fun get(url: String): String
}
