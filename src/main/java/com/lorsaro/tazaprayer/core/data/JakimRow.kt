/*
 * Holds one timetable day: a date, a hijri string, and eight clock times from imsak through isha.
 */
package com.lorsaro.tazaprayer.core.data

import java.time.LocalDate
import java.time.LocalTime

data class JakimRow(
    val date: LocalDate,
    val hijri: String,
    val imsak: LocalTime,
    val fajr: LocalTime,
    val syuruk: LocalTime,
    val dhuha: LocalTime,
    val dhuhr: LocalTime,
    val asr: LocalTime,
    val maghrib: LocalTime,
    val isha: LocalTime,
)
