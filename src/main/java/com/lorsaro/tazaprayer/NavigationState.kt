/*
 * Records where navigation stands: tab, page, return route, chosen date and calendar flag.
 */
package com.lorsaro.tazaprayer

internal data class NavigationState(
    val tab: String,
    val page: String,
    val returnRoute: String = "",
    val chosenDate: String? = null,
    val calendarSelected: Boolean = false,
)
