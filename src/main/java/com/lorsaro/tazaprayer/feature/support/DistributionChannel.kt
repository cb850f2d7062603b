/*
 * Process-wide checkout flag, true by default; @Volatile publishes writes across threads.
 */
package com.lorsaro.tazaprayer.feature.support

object DistributionChannel {
    @Volatile var inAppCheckout: Boolean = true
}
