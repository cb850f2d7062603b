/*
 * Grades how certain a date is: officially confirmed for Malaysia, estimated, or unconfirmed.
 */
package com.lorsaro.tazaprayer.core.model

enum class CalendarConfirmation {
    OFFICIAL_MALAYSIA_CONFIRMED,
    ESTIMATED,
    UNCONFIRMED
}
