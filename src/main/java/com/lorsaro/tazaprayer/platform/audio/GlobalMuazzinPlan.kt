package com.lorsaro.tazaprayer.platform.audio

import com.lorsaro.tazaprayer.core.model.PrayerId

/**
 * One saved muezzin choice expanded across the prayers.
 *
 * [assignments] maps each prayer to a recording id, and [fajrKept] says whether a dawn call was kept.
 */
data class GlobalMuazzinPlan(
    val profileId: String,
    val assignments: Map<PrayerId, String>,
    val fajrKept: Boolean,
)
