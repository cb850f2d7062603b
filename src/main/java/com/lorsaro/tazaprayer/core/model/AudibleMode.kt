/*
 * Selects whether a full azan or only a short sound plays.
 */
package com.lorsaro.tazaprayer.core.model

enum class AudibleMode {
    FULL_AZAN,
    SHORT_SOUND
}
