/*
 * Holds a latitude/longitude pair with its origin; capturedAt may be null.
 */
package com.lorsaro.tazaprayer.core.model

import java.time.Instant

data class QiblaLocation(
    val latitude: Double,
    val longitude: Double,
    val origin: LocationOrigin,
    val capturedAt: Instant?,
)
