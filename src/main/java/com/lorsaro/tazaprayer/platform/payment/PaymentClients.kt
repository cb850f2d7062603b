/*
 * Holds a replaceable factory for ToyyibPayPaymentClient; @Volatile makes reassignments visible
 * across threads.
 */
package com.lorsaro.tazaprayer.platform.payment

object PaymentClients {
    @Volatile
    var factory: () -> ToyyibPayPaymentClient = { ToyyibPayPaymentClient() }
}
