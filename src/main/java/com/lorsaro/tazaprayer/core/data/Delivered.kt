package com.lorsaro.tazaprayer.core.data

/**
 * Equality compares both fields, so the same identity with a different at is unequal.
 */
data class Delivered(val identity: String, val at: Long)
