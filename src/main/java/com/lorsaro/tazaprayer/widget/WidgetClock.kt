package com.lorsaro.tazaprayer.widget

/**
 * A prayer time split into the digits and an optional AM/PM marker.
 */
data class WidgetClock(val digits: String, val period: String?) {
    /**
     * For example, "7:05" with "AM" gives "7:05 AM", and a null period gives "7:05".
     */
    override fun toString(): String = if (period == null) digits else "$digits $period"
}
