/*
 * Names the e-Solat periods, each query string used in URLs and matched against periodType.
 */
package com.lorsaro.tazaprayer.core.data

enum class JakimPeriod(val query: String) { TODAY("today"), WEEK("week"), MONTH("month"), YEAR("year") }
