/*
 * Holds a labelled place with its country, coordinates and zone strings.
 */
package com.lorsaro.tazaprayer

data class SearchPlace(
    val label: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
    val zones: List<String>
)
