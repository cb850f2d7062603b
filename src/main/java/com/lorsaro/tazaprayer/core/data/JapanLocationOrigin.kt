/*
 * Names four kinds of origin for a Japan location selection.
 */
package com.lorsaro.tazaprayer.core.data

enum class JapanLocationOrigin {
    CITY_REFERENCE,
    SEARCH_RESULT,
    DEVICE_SNAPSHOT,
    MANUAL_COORDINATES,
}
