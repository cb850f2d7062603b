/*
 * One azan clip: an audio resource id, its length in seconds, and a variant defaulting to
 * STANDARD.
 */
package com.lorsaro.tazaprayer.platform.audio

data class Recording(
    val id: String,
    val name: String,
    val resource: Int,
    val durationSeconds: Long,
    val variant: AzanVariant = AzanVariant.STANDARD,
) {
    val fajrOnly: Boolean get() = variant == AzanVariant.FAJR
}
