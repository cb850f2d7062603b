package com.lorsaro.tazaprayer.core.model

/**
 * A Hijri calendar date; month runs 1 to 12.
 */
data class HijriDate(
    val year: Int,
    val month: Int,
    val day: Int,
)
