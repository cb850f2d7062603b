/*
 * Lets the activity's request be passed wherever a plain no-argument () -> Unit callback is
 * expected.
 */
package com.lorsaro.tazaprayer

/**
 * Forwards to [MainActivity.requestNotifications].
 */
internal class RequestNotificationsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.requestNotifications()
    }
}
