/*
 * Names what a selection applies to: every prayer through All, or one prayer through One.
 */
package com.lorsaro.tazaprayer.core.designsystem

import com.lorsaro.tazaprayer.core.model.PrayerId

sealed interface SelectorTarget {
    data object All : SelectorTarget
    data class One(val prayer: PrayerId) : SelectorTarget
}
