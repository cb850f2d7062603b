/*
 * Holds a tasbih count, a nullable target defaulting to 33, and a session date.
 */
package com.lorsaro.tazaprayer.core.data

import java.time.LocalDate

data class TasbihState(
    val count: Int = 0,
    val target: Int? = 33,
    val sessionDate: LocalDate? = null,
)
