package com.lorsaro.tazaprayer.core.data

/**
 * All fields are plain strings, so no date or payload format is checked here.
 */
data class CachedDay(val zone: String, val date: String, val payload: String)
