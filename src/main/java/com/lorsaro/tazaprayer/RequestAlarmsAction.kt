/*
 * Wraps MainActivity.requestAlarms as a function value for callers expecting () -> Unit.
 */
package com.lorsaro.tazaprayer

internal class RequestAlarmsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.requestAlarms()
    }
}
