/*
 * Lists a location's origin: device, manually entered coordinates, or approximate zone centre.
 */
package com.lorsaro.tazaprayer.core.model

enum class LocationOrigin {
    DEVICE,
    MANUAL_COORDINATES,
    APPROXIMATE_ZONE_CENTRE,
}
