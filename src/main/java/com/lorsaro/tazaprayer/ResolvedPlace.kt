/*
 * Holds a country and a locality, either of which may be null.
 */
package com.lorsaro.tazaprayer

data class ResolvedPlace(
    val country: String?,
    val locality: String?
)
