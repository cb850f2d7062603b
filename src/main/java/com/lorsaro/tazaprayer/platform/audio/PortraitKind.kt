/*
 * Kinds of picture a muazzin avatar can show.
 */
package com.lorsaro.tazaprayer.platform.audio

enum class PortraitKind {
    GENERIC_ARTWORK,
    AUTHORIZED_PORTRAIT,
}
