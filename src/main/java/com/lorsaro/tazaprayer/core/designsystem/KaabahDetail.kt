/*
 * Defines a closed set of two detail kinds, CENTRAL and MARKER.
 */
package com.lorsaro.tazaprayer.core.designsystem

enum class KaabahDetail { CENTRAL, MARKER }
