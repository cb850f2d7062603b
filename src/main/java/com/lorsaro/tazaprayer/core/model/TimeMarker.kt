/*
 * The six daily time points, in the order the timetable lists them.
 */
package com.lorsaro.tazaprayer.core.model

enum class TimeMarker {
    FAJR,
    SUNRISE,
    DHUHR,
    ASR,
    MAGHRIB,
    ISHA,
}
