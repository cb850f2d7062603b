/*
 * Pairs a local date with whether the tasbih was completed on it.
 */
package com.lorsaro.tazaprayer.core.data

import java.time.LocalDate

data class TasbihCompletionDay(
    val localDate: LocalDate,
    val completed: Boolean,
)
