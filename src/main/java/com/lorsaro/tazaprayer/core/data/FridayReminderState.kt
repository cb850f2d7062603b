/*
 * Holds whether the Friday reminder is on and how many minutes ahead it fires.
 */
package com.lorsaro.tazaprayer.core.data

data class FridayReminderState(val enabled: Boolean = false, val leadMinutes: Int = 60)
