/*
 * Carries a tasbih count with a flag for whether its target was reached.
 */
package com.lorsaro.tazaprayer.core.data

data class TasbihIncrement(
    val count: Int,
    val reachedTarget: Boolean,
)
