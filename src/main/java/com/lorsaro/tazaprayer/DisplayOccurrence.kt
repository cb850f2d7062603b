/*
 * Pairs a time marker with the instant it occurs.
 */
package com.lorsaro.tazaprayer

import com.lorsaro.tazaprayer.core.model.TimeMarker
import java.time.Instant

internal data class DisplayOccurrence(val marker: TimeMarker, val at: Instant)
